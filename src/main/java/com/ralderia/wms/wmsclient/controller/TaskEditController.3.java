package com.ralderia.wms.wmsclient.controller;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.AssignmentType;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.PickListItemExpense;
import com.ralderia.wms.common.model.PickListItemStatus;
import com.ralderia.wms.common.model.PickListTareItem;
import com.ralderia.wms.common.model.StepType;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.wmsclient.config.Settings;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.scene.widgets.DatePickerExt;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;

import org.apache.commons.lang3.StringUtils;

/**
 * Editor for a gathering task with three sections: the gathered item, the item being re-checked
 * after control, and the tare item. Each section is refreshed from its current item by its own
 * update method.
 */
public class TaskEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {

    //Кнопка запуска взвешивания
    @FXML
    private Button bnWeight;
    //Кнопка запуска печати этикетки
    @FXML
    private Button bnPrintWeight;
    // артикул товара в шапке задания на сборка
    @FXML
    private TextField tfProductArticuleNumber;
    // наименование товара в шапке задания на сборку
    @FXML
    private TextField tfProduct;
    // серия товара в шапке задания на сборку
    @FXML
    private TextField tfBatch;
    // дата производства товара в шапке задания на сборку
    @FXML
    private DatePickerExt dpManufactureDate;
    // срок годности товара в шапке задания на сборку
    @FXML
    private DatePickerExt dpExpirationDate;
    // качество в шапке задания на сборку
    @FXML
    private TextField ftQuality;
    // зона в шапке задания на сборку
    @FXML
    private TextField tfArea;
    // ячейка в шапке задания на сборку
    @FXML
    private TextField ftPlace;
    // количество из заказа в шапке задания на сборку
    @FXML
    private TextField tfOrderQuantity;
    // единица измерения в шапке задания на сборку
    @FXML
    private TextField tfProductUnit;
    // количество для сборки
    @FXML
    private TextField tfStartQuantity;
    // вес на сборке
    @FXML
    private DoubleSpinner spQuantity;
    //Поле с целочисленными значениями количества
    @FXML
    private IntegerSpinner spIntQuantity;
    /**
     * Destination entity for the gathered item. Its list is rebuilt on every refresh.
     */
    @FXML
    private ComboBox<Entity> cbEntity;
    @FXML
    private Button bnPickListItemSave;

    // артикул товара в шапке задания на сборка
    @FXML
    private TextField tfProductArticuleNumberAfterControl;
    // наименование товара в шапке задания на сборку
    @FXML
    private TextField tfProductAfterControl;
    // серия товара в шапке задания на сборку
    @FXML
    private TextField tfBatchAfterControl;
    // дата производства товара в шапке задания на сборку
    @FXML
    private DatePickerExt dpManufactureDateAfterControl;
    // срок годности товара в шапке задания на сборку
    @FXML
    private DatePickerExt dpExpirationDateAfterControl;
    // качество в шапке задания на сборку
    @FXML
    private TextField ftQualityAfterControl;
    // зона в шапке задания на сборку
    @FXML
    private TextField tfAreaAfterControl;
    // ячейка в шапке задания на сборку
    @FXML
    private TextField ftPlaceAfterControl;
    // количество из заказа в шапке задания на сборку
    @FXML
    private TextField tfOrderQuantityAfterControl;
    // единица измерения в шапке задания на сборку
    @FXML
    private TextField tfProductUnitAfterControl;
    // количество для сборки
    @FXML
    private TextField tfStartQuantityAfterControl;
    // вес на сборке
    @FXML
    private DoubleSpinner spQuantityAfterControl;
    //Поле с целочисленными значениями количества
    @FXML
    private IntegerSpinner spIntQuantityAfterControl;
    /**
     * Destination entity for the re-checked item, drawn from control-step assignments.
     */
    @FXML
    private ComboBox<Entity> cbEntityAfterControl;
    // Кнопка сохранения позиции
    @FXML
    private Button bnPickListItemAfterControlSave;

    // позиция списка сборки, по которой идет работа в задании
    private PickListItem currentPickListItem;
    // позиция списка сборки для перепроверки, по которой идет работа в задании
    private PickListItem currentPickListItemAfterControl;
    // позиция списка сборки, по которой идет работа в тара задании
    private PickListTareItem currentPickListTareItem;
    // Накладная заказа
    private DocOrderInvoice invoice;
    // задание
    private Task task;
    /**
     * Pick list items looked up by id to find the area an assignment works in. It must be set
     * before the gathering section is refreshed.
     */
    private List<PickListItemExpense> pickListItemExpenseList;

    // Флаг прав на редактирование задания
    private boolean permissionTaskToEdit;

    @FXML
    private TextField tfTareType;
    @FXML
    private TextField ftTareQuality;
    @FXML
    private TextField tfTareArea;
    @FXML
    private TextField ftTarePlace;
    @FXML
    private TextField tfOrderTareQuantity;
    @FXML
    private TextField tfStartTareQuantity;
    //Поле с целочисленными значениями количества
    @FXML
    private IntegerSpinner spIntTareQuantity;
    @FXML
    private DoubleSpinner spTareWeight;
    @FXML
    private ComboBox<Entity> cbTareEntity;
    @FXML
    private Button bnPickListTareItemSave;


    // Вес/количество измеряется device
    private boolean isProductWeighing;

    /**
     * Refreshes the gathering section from currentPickListItem. A null item clears every field,
     * zeroes both spinners and disables input. Otherwise it fills the header, picks the integer or
     * decimal spinner by unit type, builds the destination entity list and sets the editable state
     * from the item status. Needs invoice, task and pickListItemExpenseList to be set.
     */
    private void updateCurrentPickListItemParams() {
        if (currentPickListItem == null) {
            tfProductArticuleNumber.setText("");
            tfProduct.setText("");
            tfBatch.setText("");
            dpManufactureDate.setValue(null);
            dpExpirationDate.setValue(null);
            ftQuality.setText("");
            tfArea.setText("");
            ftPlace.setText("");
            tfOrderQuantity.setText("");
            tfProductUnit.setText("");
            tfStartQuantity.setText("");
            spQuantity.getValueFactory().setValue(0.0);
            spIntQuantity.getValueFactory().setValue(0);
            cbEntity.getItems().clear();
            cbEntity.setValue(null);
            // The save button's enabled state is touched only while it is visible.
            if (bnPickListItemSave.isVisible()) {
                bnPickListItemSave.setDisable(true);
            }
            spQuantity.setDisable(true);
            spIntQuantity.setDisable(true);
            bnWeight.setVisible(false);
            bnPrintWeight.setVisible(false);
        } else {
            tfProductArticuleNumber.setText(currentPickListItem.getProductArticleNumber());
            tfProduct.setText(currentPickListItem.getProductName());
            tfBatch.setText(currentPickListItem.getBatch() != null ? currentPickListItem.getBatch() : "");
            dpManufactureDate.setValue(currentPickListItem.getManufactureDate());
            dpExpirationDate.setValue(currentPickListItem.getExpirationDate());
            ftQuality.setText(currentPickListItem.getQuality() != null ? currentPickListItem.getQuality().getName() : "");
            // The item's place, the place's area and the product unit must be non-null here.
            tfArea.setText(currentPickListItem.getPlace().getArea().toString());
            ftPlace.setText(currentPickListItem.getPlace().toString());
            // "%.3f" uses the default locale, so 2.5 may show as "2,500" or "2.500".
            tfOrderQuantity.setText(currentPickListItem.getItemQuantity() != null ? String.format("%.3f", currentPickListItem.getItemQuantity()) : "");
            tfProductUnit.setText(currentPickListItem.getProductUnit().getUnitName());
            tfStartQuantity.setText(currentPickListItem.getProductQuantity() != null ? String.format("%.3f", currentPickListItem.getProductQuantity()) : "");
            if (currentPickListItem.getProductUnit().getUnitType() != 2 && currentPickListItem.getProductUnit().getUnitType() != 3) {
                SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory) spIntQuantity.getValueFactory();
                // Raise the ceiling before loading the value. The spinner clamps any value above
                // its max, so a max left from the previous item would cut the new one: with an old
                // max of 5, a finish quantity of 8 would load as 5.
                valueFactory.setMax(Integer.MAX_VALUE);
                if (currentPickListItem.getFinishQuantity() != null)
                    spIntQuantity.getValueFactory().setValue(currentPickListItem.getFinishQuantity().intValue());
                else
                    spIntQuantity.getValueFactory().setValue(0);
                // The max is narrowed only after the value is in, so a finish quantity above the
                // start is clamped down to it. intValue truncates, so a start of 4.9 allows at
                // most 4.
                valueFactory.setMax(currentPickListItem.getStartQuantity().intValue());
                spQuantity.setVisible(false);
                bnWeight.setVisible(false);
                bnPrintWeight.setVisible(false);
                spIntQuantity.setVisible(true);
            } else {
                SpinnerValueFactory.DoubleSpinnerValueFactory valueFactory = (SpinnerValueFactory.DoubleSpinnerValueFactory) spQuantity.getValueFactory();
                // Same order as the integer branch: widen to Double.MAX_VALUE, load the value,
                // then narrow the max.
                valueFactory.setMax(Double.MAX_VALUE);
                // Unit type 2 edits the weight fields (finish/start weight). Type 3 edits the
                // quantity fields as a fractional value. Every other unit type uses the integer
                // spinner.
                if (currentPickListItem.getProductUnit().getUnitType() == 2) {
                    if (currentPickListItem.getFinishWeight() != null)
                        spQuantity.getValueFactory().setValue(currentPickListItem.getFinishWeight());
                    else
                        spQuantity.getValueFactory().setValue(0.0);
                    // The ceiling is whatever the product's getValuePlusDelta returns for the
                    // start weight, not the start weight itself.
                    valueFactory.setMax(currentPickListItem.getProduct().getValuePlusDelta(currentPickListItem.getStartWeight()));
                }
                if (currentPickListItem.getProductUnit().getUnitType() == 3) {
                    if (currentPickListItem.getFinishQuantity() != null)
                        spQuantity.getValueFactory().setValue(currentPickListItem.getFinishQuantity());
                    else
                        spQuantity.getValueFactory().setValue(0.0);
                    valueFactory.setMax(currentPickListItem.getProduct().getValuePlusDelta(currentPickListItem.getStartQuantity()));
                }
                spQuantity.setVisible(true);
                if (isProductWeighing && permissionTaskToEdit)
                    bnWeight.setVisible(true);
                if (isProductWeighing && !StringUtils.isBlank(Settings.getInstance().getPrintServerUrl())) {
                    bnPrintWeight.setVisible(true);
                }
                spIntQuantity.setVisible(false);
            }
            cbEntity.getItems().clear();

            // For doc order type "8", or when the item's assignment passes isAssignmentFullEntity,
            // the only choice is that assignment's own finish entity, and it is preselected.
            if (isAssignmentFullEntity(currentPickListItem.getAssignment()) || invoice.getDocOrder().getType().getId().equals("8")) {
                cbEntity.getItems().add(currentPickListItem.getAssignment().getFinishEntity());
                cbEntity.setValue(currentPickListItem.getAssignment().getFinishEntity());
            } else {
                for (Assignment assignment : task.getAssignments()) {
                    if (assignment.getFinishEntity() != null && !isAssignmentFullEntity(assignment)) {

                        // pli is reset for every assignment. The break leaves only the inner loop,
                        // so after the scan pli holds the match for the last pick list item that
                        // has one in pickListItemExpenseList. Items are matched by id.
                        PickListItem pli = null;
                        if (assignment.getPickList() != null) {
                            for (PickListItem pickListItem : assignment.getPickList().getItems()) {

                                for (PickListItem item : pickListItemExpenseList) {
                                    if (item.getId().equals(pickListItem.getId())) {
                                        pli = item;
                                        break;
                                    }
                                }
                            }
                        }

                        // This if has no braces and holds only the next if. An assignment with no
                        // matched expense item is kept. Otherwise it is kept only when its matched
                        // item is in the same area as the current item. In both cases it must also
                        // be a GATHERING assignment on a CONFIGURATION step.
                        if (pli == null || pli.getArea().getId().equals(currentPickListItem.getArea().getId()))   //если текущее задание по месту продукта
                            if (assignment.getType().equals(AssignmentType.GATHERING) && assignment.getStep().getStepType().equals(StepType.CONFIGURATION)) {
                                cbEntity.getItems().add(assignment.getFinishEntity());
                            }
                    }
                }
                // One candidate is selected at once. With several candidates, the item's
                // assignment finish entity is preselected only if a finish quantity or weight has
                // already been recorded for the item.
                if (cbEntity.getItems().size() == 1) {
                    cbEntity.setValue(cbEntity.getItems().get(0));
                } else {
                    if (currentPickListItem.getFinishQuantity() != null || currentPickListItem.getFinishWeight() != null) {
                        cbEntity.setValue(currentPickListItem.getAssignment().getFinishEntity());
                    }
                }
            }
            // Input stays open only while the item is FOR_SELECTION or SELECTION_PROCESS. Any
            // other status locks the spinners and the entity choice and hides the weigh and print
            // buttons.
            if (bnPickListItemSave.isVisible()) {
                if ((currentPickListItem.getStatus() != PickListItemStatus.FOR_SELECTION) && (currentPickListItem.getStatus() != PickListItemStatus.SELECTION_PROCESS)) {
                    bnPickListItemSave.setDisable(true);
                    spQuantity.setDisable(true);
                    bnWeight.setVisible(false);
                    bnPrintWeight.setVisible(false);
                    spIntQuantity.setDisable(true);
                    cbEntity.setDisable(true);
                } else {
                    bnPickListItemSave.setDisable(false);
                    spQuantity.setDisable(false);
                    spIntQuantity.setDisable(false);
                    cbEntity.setDisable(false);
                    if (spQuantity.isVisible()) {
                        spQuantity.requestFocus();
                        // Moves the caret to the end of the editor text so typing continues after
                        // the loaded value.
                        spQuantity.getEditor().end();
                        // These buttons were shown above but may have been hidden for a previous
                        // locked item, so the same rule is applied again here. Weighing also needs
                        // edit permission. Printing needs only a non-blank print server URL.
                        if (isProductWeighing && permissionTaskToEdit)
                            bnWeight.setVisible(true);
                        if (isProductWeighing && !StringUtils.isBlank(Settings.getInstance().getPrintServerUrl())) {
                            bnPrintWeight.setVisible(true);
                        }
                    } else {
                        spIntQuantity.requestFocus();
                        spIntQuantity.getEditor().end();
                        bnWeight.setVisible(false);
                        bnPrintWeight.setVisible(false);
                    }
                }
            }
        }
    }

    /**
     * Refreshes the re-check section from currentPickListItemAfterControl. Spinner and value
     * handling are the same as the gathering section, with these differences: focus is always
     * requested, candidate entities come from GATHERING assignments on a CONTROL step with no area
     * filter, and the save button is only ever enabled here.
     */
    private void updateCurrentPickListItemAfterControlParams() {
        if (currentPickListItemAfterControl == null) {
            tfProductArticuleNumberAfterControl.setText("");
            tfProductAfterControl.setText("");
            tfBatchAfterControl.setText("");
            dpManufactureDateAfterControl.setValue(null);
            dpExpirationDateAfterControl.setValue(null);
            ftQualityAfterControl.setText("");
            tfAreaAfterControl.setText("");
            ftPlaceAfterControl.setText("");
            tfOrderQuantityAfterControl.setText("");
            tfProductUnitAfterControl.setText("");
            tfStartQuantityAfterControl.setText("");
            spQuantityAfterControl.getValueFactory().setValue(0.0);
            spIntQuantityAfterControl.getValueFactory().setValue(0);
            cbEntityAfterControl.getItems().clear();
            cbEntityAfterControl.setValue(null);
            if (bnPickListItemAfterControlSave.isVisible()) {
                bnPickListItemAfterControlSave.setDisable(true);
            }
        } else {
            tfProductArticuleNumberAfterControl.setText(currentPickListItemAfterControl.getProductArticleNumber());
            tfProductAfterControl.setText(currentPickListItemAfterControl.getProductName());
            tfBatchAfterControl.setText(currentPickListItemAfterControl.getBatch() != null ? currentPickListItemAfterControl.getBatch() : "");
            dpManufactureDateAfterControl.setValue(currentPickListItemAfterControl.getManufactureDate());
            dpExpirationDateAfterControl.setValue(currentPickListItemAfterControl.getExpirationDate());
            ftQualityAfterControl.setText(currentPickListItemAfterControl.getQuality() != null ? currentPickListItemAfterControl.getQuality().getName() : "");
            tfAreaAfterControl.setText(currentPickListItemAfterControl.getPlace().getArea().toString());
            ftPlaceAfterControl.setText(currentPickListItemAfterControl.getPlace().toString());
            tfOrderQuantityAfterControl.setText(currentPickListItemAfterControl.getItemQuantity() != null ? String.format("%.3f", currentPickListItemAfterControl.getItemQuantity()) : "");
            tfProductUnitAfterControl.setText(currentPickListItemAfterControl.getProductUnit().getUnitName());
            tfStartQuantityAfterControl.setText(currentPickListItemAfterControl.getProductQuantity() != null ? String.format("%.3f", currentPickListItemAfterControl.getProductQuantity()) : "");
            if (currentPickListItemAfterControl.getProductUnit().getUnitType() != 2 && currentPickListItemAfterControl.getProductUnit().getUnitType() != 3) {
                SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory) spIntQuantityAfterControl.getValueFactory();
                // Widen first, load, then narrow. Same clamping order as the gathering section.
                valueFactory.setMax(Integer.MAX_VALUE);
                if (currentPickListItemAfterControl.getFinishQuantity() != null)
                    spIntQuantityAfterControl.getValueFactory().setValue(currentPickListItemAfterControl.getFinishQuantity().intValue());
                else
                    spIntQuantityAfterControl.getValueFactory().setValue(0);
                valueFactory.setMax(currentPickListItemAfterControl.getStartQuantity().intValue());
                spQuantityAfterControl.setVisible(false);
                spIntQuantityAfterControl.setVisible(true);
                spIntQuantityAfterControl.requestFocus();
                spIntQuantityAfterControl.getEditor().end();
            } else {
                SpinnerValueFactory.DoubleSpinnerValueFactory valueFactory = (SpinnerValueFactory.DoubleSpinnerValueFactory) spQuantityAfterControl.getValueFactory();
                valueFactory.setMax(Double.MAX_VALUE);
                if (currentPickListItemAfterControl.getProductUnit().getUnitType() == 2) {
                    if (currentPickListItemAfterControl.getFinishWeight() != null)
                        spQuantityAfterControl.getValueFactory().setValue(currentPickListItemAfterControl.getFinishWeight());
                    else
                        spQuantityAfterControl.getValueFactory().setValue(0.0);
                    valueFactory.setMax(currentPickListItemAfterControl.getProduct().getValuePlusDelta(currentPickListItemAfterControl.getStartWeight()));
                }
                if (currentPickListItemAfterControl.getProductUnit().getUnitType() == 3) {
                    if (currentPickListItemAfterControl.getFinishQuantity() != null)
                        spQuantityAfterControl.getValueFactory().setValue(currentPickListItemAfterControl.getFinishQuantity());
                    else
                        spQuantityAfterControl.getValueFactory().setValue(0.0);
                    valueFactory.setMax(currentPickListItemAfterControl.getProduct().getValuePlusDelta(currentPickListItemAfterControl.getStartQuantity()));
                }
                spQuantityAfterControl.setVisible(true);
                spIntQuantityAfterControl.setVisible(false);
                spQuantityAfterControl.requestFocus();
                spQuantityAfterControl.getEditor().end();
            }
            cbEntityAfterControl.getItems().clear();
            // Doc order type "8" or a full-entity assignment limits the choice to the item's own
            // finish entity.
            if (isAssignmentFullEntity(currentPickListItemAfterControl.getAssignment()) || invoice.getDocOrder().getType().getId().equals("8")) {
                cbEntityAfterControl.getItems().add(currentPickListItemAfterControl.getAssignment().getFinishEntity());
                cbEntityAfterControl.setValue(currentPickListItemAfterControl.getAssignment().getFinishEntity());
            } else {
                for (Assignment a : task.getAssignments()) {
                    if (a.getFinishEntity() != null && !isAssignmentFullEntity(a)) {
                        if (a.getType().equals(AssignmentType.GATHERING) && a.getStep().getStepType().equals(StepType.CONTROL)) {
                            cbEntityAfterControl.getItems().add(a.getFinishEntity());
                        }
                    }
                }
                // A single candidate is selected. Otherwise the item's own finish entity is
                // preselected only once a finish value exists.
                if (cbEntityAfterControl.getItems().size() == 1) {
                    cbEntityAfterControl.setValue(cbEntityAfterControl.getItems().get(0));
                } else {
                    if (currentPickListItemAfterControl.getFinishQuantity() != null || currentPickListItemAfterControl.getFinishWeight() != null) {
                        cbEntityAfterControl.setValue(currentPickListItemAfterControl.getAssignment().getFinishEntity());
                    }
                }
            }
            if (bnPickListItemAfterControlSave.isVisible()) {
                // Enabled only for the two open statuses.
                if (currentPickListItemAfterControl.getStatus() == PickListItemStatus.FOR_SELECTION || currentPickListItemAfterControl.getStatus() == PickListItemStatus.SELECTION_PROCESS)
                    bnPickListItemAfterControlSave.setDisable(false);
            }
        }
    }

    /**
     * Refreshes the tare section from currentPickListTareItem. The quantity is always an integer,
     * and the tare weight spinner gets no max here.
     */
    private void updateCurrentPickListTareItemParams() {
        if (currentPickListTareItem == null) {
            tfTareType.setText("");
            ftTareQuality.setText("");
            tfTareArea.setText("");
            ftTarePlace.setText("");
            tfOrderTareQuantity.setText("");
            tfProductUnit.setText("");
            tfStartTareQuantity.setText("");
            spIntTareQuantity.getValueFactory().setValue(0);
            spTareWeight.getValueFactory().setValue(0.0);
            cbTareEntity.getItems().clear();
            cbTareEntity.setValue(null);
            if (bnPickListTareItemSave.isVisible()) {
                bnPickListTareItemSave.setDisable(true);
            }
        } else {
            tfTareType.setText(currentPickListTareItem.getTareType().toString());
            ftTareQuality.setText(currentPickListTareItem.getQuality() != null ? currentPickListTareItem.getQuality().getName() : "");
            tfTareArea.setText(currentPickListTareItem.getPlace().getArea().toString());
            ftTarePlace.setText(currentPickListTareItem.getPlace().toString());
            // Tare quantities are shown with String.valueOf, not the three-decimal format used for
            // goods.
            tfOrderTareQuantity.setText(currentPickListTareItem.getItemQuantity() != null ? String.valueOf(currentPickListTareItem.getItemQuantity()) : "");
            tfStartTareQuantity.setText(currentPickListTareItem.getStartQuantity() != null ? String.valueOf(currentPickListTareItem.getStartQuantity()) : "");
            SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory) spIntTareQuantity.getValueFactory();
            // Widen before loading the finish quantity so the previous tare item's max cannot
            // clamp it.
            valueFactory.setMax(Integer.MAX_VALUE);
            if (currentPickListTareItem.getFinishQuantity() != null)
                spIntTareQuantity.getValueFactory().setValue(currentPickListTareItem.getFinishQuantity().intValue());
            else
                spIntTareQuantity.getValueFactory().setValue(0);
            spIntTareQuantity.requestFocus();
            spIntTareQuantity.getEditor().end();

            if (currentPickListTareItem.getFinishWeight() != null)
                spTareWeight.getValueFactory().setValue(currentPickListTareItem.getFinishWeight());
            else
                spTareWeight.getValueFactory().setValue(0.0);
            // Narrowed after the value is loaded, so a finish quantity above the start quantity
            // drops to the start quantity. Requires a non-null start quantity.
            valueFactory.setMax(currentPickListTareItem.getStartQuantity());

            cbTareEntity.getItems().clear();
            // Same single-choice rule as the other sections: doc order type "8" or a full-entity
            // assignment.
            if (isAssignmentFullEntity(currentPickListTareItem.getAssignment()) || invoice.getDocOrder().getType().getId().equals("8")) {
                cbTareEntity.getItems().add(currentPickListTareItem.getAssignment().getFinishEntity());
                cbTareEntity.setValue(currentPickListTareItem.getAssignment().getFinishEntity());
            } else {
                for (Assignment a : task.getAssignments()) {
                    if (a.getFinishEntity() != null && !isAssignmentFullEntity(a)) {
                        // Tare candidates come from GATHERING_TARE assignments on a CONFIGURATION
                        // step.
                        if (a.getType().equals(AssignmentType.GATHERING_TARE) && a.getStep().getStepType().equals(StepType.CONFIGURATION)) {
                            cbTareEntity.getItems().add(a.getFinishEntity());
                        }
                    }
                }
                // One candidate is selected. Otherwise the item's finish entity is preselected
                // only when a finish quantity or weight is already set.
                if (cbTareEntity.getItems().size() == 1) {
                    cbTareEntity.setValue(cbTareEntity.getItems().get(0));
                } else {
                    if (currentPickListTareItem.getFinishQuantity() != null || currentPickListTareItem.getFinishWeight() != null) {
                        cbTareEntity.setValue(currentPickListTareItem.getAssignment().getFinishEntity());
                    }
                }
            }
            if (bnPickListTareItemSave.isVisible()) {
                // Save and entity choice are enabled only for an open tare item.
                if (currentPickListTareItem.getStatus() == PickListItemStatus.FOR_SELECTION || currentPickListTareItem.getStatus() == PickListItemStatus.SELECTION_PROCESS) {
                    bnPickListTareItemSave.setDisable(false);
                    cbTareEntity.setDisable(false);
                }
            }
        }
    }

}
