/*
 * A JavaFX dialog controller for adding or editing one control-list entry of an assignment: the
 * user picks a product, enters a count or measure, batch, series, quality and dates, and the form
 * is validated and written into a ControlListItem. The caller must supply setAssignment, setTask,
 * setTaskOrderItemList and setDisable before init, because init reads the task's document order
 * and the assignment's finish entity. init wires the field listeners, fills the product combo from
 * the order lines and sends only the quality request; that reply fills the form from the entry (or
 * creates a new one) and takes the oldItem snapshot. Series are requested per product. handleOk
 * validates through doPreSaveItem and writes the form into item, while canBeClosed compares a
 * form-filled copy with oldItem.
 */
package com.ralderia.wms.wmsclient.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.OrderItem;
import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.Quality;
import com.ralderia.wms.common.model.Series;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetQualityDefectListRequest;
import com.ralderia.wms.wmsclient.net.request.GetSeriesListForProductRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.TextFieldLimited;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.ProductChoiceDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requests call back into responseDone or responseError, and every UI change made from those
 * callbacks is posted with Platform.runLater.
 */
public class ControlListItemEditController implements EditDialogController<ControlListItem>, NetworkCallback<Object> {
    /**
     * Keys passed with each request and handed back to responseDone and responseError, so the
     * controller can tell which reply arrived.
     */
    private static final String REQ_QUALITY_DEFECT_LIST = "quality_defect_list";
    private static final String REQ_SERIES_PRODUCT_LIST = "series_product_list";

    private final Logger logger = LoggerFactory.getLogger(ControlListItemEditController.class);

    @FXML
    private ComboBox<Product> cbProduct;

    @FXML
    private TextField tfProductArticuleNumber;

    @FXML
    private TextField tfProductUnit;

    @FXML
    private TextFieldLimited tfBatch;

    @FXML
    private DoubleSpinner spQuantity;

    @FXML
    private IntegerSpinner spIntQuantity;

    @FXML
    private DoubleSpinner spItemQuantity;

    @FXML
    private Label lItemQuantity;

    @FXML
    private ComboBox<Quality> cbQuality;

    @FXML
    private ComboBox<Series> cbSeries;

    @FXML
    private DatePicker dpExpirationDate;

    @FXML
    private DatePicker dpManufactureDate;


    @FXML
    public Button bnSave;

    @FXML
    Button bnProductChoice;

    /**
     * Created with a count of one in init and counted down when the quality list arrives.
     */
    private CountDownLatch requestsToSent;
    private AbstractEditDialog stage;
    /**
     * Entry being edited. It is null for a new entry until the quality reply creates one, and it
     * receives the form values only when a save passes validation.
     */
    private ControlListItem item;
    /**
     * Copy of item taken once the form is filled. canBeClosed compares against it, and handleOk
     * and the over-order check read its quantities.
     */
    private ControlListItem oldItem;
    /**
     * The assignment's control-list entries, used for the uniqueness check and for summing what is
     * already counted against an order line.
     */
    private List<ControlListItem> itemsList = new ArrayList<>();
    private Task task;
    private List<TaskOrderItem> taskOrderItemList;
    private List<OrderItem> orderItemList;
    /**
     * Kept in step with the first entries of cbProduct, so that combo index i belongs to order
     * line i; products added to the combo later sit past its end.
     */
    private List<OrderItem> comboOrderItemList = new ArrayList<>();
    private Assignment assignment;
    private Product product;
    /**
     * Order line matched to the current product, or null when the product is not taken from the
     * order.
     */
    private OrderItem orderItem;
    /**
     * Read-only mode; setAllowEdition and setProductParams keep fields disabled while it is set.
     */
    private boolean disable;
    /**
     * Set only when the quality reply creates a fresh entry; handleOk then skips the id-renewal
     * comparison.
     */
    private boolean newObject = false;

    /**
     * Renders a manufacture date as a batch string: two-digit day, two-digit month and four-digit
     * year, with no separators.
     */
    private DateTimeFormatter batchDateTimeFormatter = DateTimeFormatter.ofPattern("ddMMyyyy");

    public Stage getStage() {
        return stage;
    }

    /**
     * itemsList stays empty when the assignment has no control list.
     */
    public void setAssignment(Assignment assignment) {
        this.assignment = assignment;
        if (assignment.getControlList() != null) {
            this.itemsList = assignment.getControlList().getItems();
        }
    }

    public void setItem(ControlListItem item) {
        this.item = item;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public void setTaskOrderItemList(List<TaskOrderItem> taskOrderItemList) {
        this.taskOrderItemList = taskOrderItemList;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public ControlListItem getItem() {
        return item;
    }

    /**
     * The reply handler in responseDone replaces the list again and reselects item's finish
     * series, so the combo stays empty until the reply lands.
     */
    private void loadSeries(UUID productId) {
        cbSeries.getItems().clear();
        GetSeriesListForProductRequest req = new GetSeriesListForProductRequest(productId, this, REQ_SERIES_PRODUCT_LIST);
        req.makeRequest();
    }

    @Override
    public void init(ControlListItem item, AbstractEditDialog stage) {
        this.item = item;
        this.stage = stage;
        // The label over the ordered-amount spinner has one text for income orders and another for
        // every other operation type; doPreSaveItem reuses that label in its empty-value messages.
        if (task.getInvoice().getDocOrder().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
            lItemQuantity.setText(Translation.translate("controllistitem.quantity.income"));
        } else {
            lItemQuantity.setText(Translation.translate("controllistitem.quantity.expense"));
        }

        tfBatch.setMaxlength(30);

        // Listener для dpManufactureDate
        dpManufactureDate.valueProperty().addListener((ov, oldValue, newValue) -> {
            // Если дата очищена
            if (newValue == null) {
                // Устанавливаем промпт при пустом значении
                dpManufactureDate.setPromptText("");
                // Очищаем batch, если товар не партионный
                if (!product.isPartyAccounting()) {
                    // The batch is cleared only for non-party products, because for those it is
                    // built from the manufacture date alone.
                    tfBatch.setText("");
                }
                // Выходим, дальше код не нужен для пустого значения
                return;
            }

            // Заполняем batch из даты ЕСЛИ:
            // 1. Товар НЕ партионный (partyAccounting = false)
            // 2. И (нет OrderItem ИЛИ OrderItem с пустым batch)
            // При заполнении не партионного товара заполняем только по дате!
            if (!product.isPartyAccounting() &&
                    (orderItem == null || orderItem.getBatch() == null || orderItem.getBatch().equals(""))) {
                // Форматируем дату в строку batch (формат: ddMMyyyy)
                String batch = newValue.format(batchDateTimeFormatter);
                // Setting the batch here also overrides a batch copied earlier from an order line
                // only when that line had none.
                tfBatch.setText(batch);
            }

            // Автоматически заполняем дату окончания срока годности, если задан срок хранения
            if (product != null && product.getStoragePeriod() != null && product.getStoragePeriod().intValue() != 0) {
                // Срок хранения в днях, прибавляем к дате производства для получения даты окончания
                LocalDate date = newValue.plusDays(product.getStoragePeriod().intValue());
                // Setting the expiration date fires the listener below, which derives the
                // manufacture date back. With a period of 30 days, a manufacture date M gives
                // expiry M+30 and then M+30-30 = M, so the value does not change and the chain
                // stops.
                dpExpirationDate.setValue(date);
            }
        });

        // Listener для dpExpirationDate
        dpExpirationDate.valueProperty().addListener((ov, oldValue, newValue) -> {
            // Если дата очищена
            if (newValue == null) {
                // Устанавливаем промпт при пустом значении
                dpExpirationDate.setPromptText("");
                // Выходим, дальше код не нужен для пустого значения
                return;
            }

            // Автоматически заполняем дату производства, если задан срок хранения
            if (product != null && product.getStoragePeriod() != null && product.getStoragePeriod().intValue() != 0) {
                // Срок хранения в днях, вычитаем из даты окончания для получения даты производства
                LocalDate date = newValue.minusDays(product.getStoragePeriod().intValue());
                // This fires the manufacture-date listener in turn, so for a non-party product the
                // batch is rebuilt from the derived date.
                dpManufactureDate.setValue(date);
            }
        });

        // On each selection this resets the dependent fields through setProductParams (batch and
        // dates cleared), requests series, re-links orderItem by index and preloads the ordered
        // amount.
        cbProduct.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue != null) {
                product = newValue;
                setProductParams(product);
                loadSeries(product.getId());
                int selectIndex = cbProduct.getSelectionModel().getSelectedIndex();
                // The selected index doubles as an index into comboOrderItemList, which holds the
                // order line of each entry built from the order. Entries added later, past its
                // size, have no order line.
                if (selectIndex >= 0 && selectIndex <= comboOrderItemList.size()-1) {
                    orderItem = comboOrderItemList.get(selectIndex);
                    if (orderItem.getBatch() != null && !orderItem.getBatch().equals("")) {
                        tfBatch.setText(orderItem.getBatch());
                    }
                } else {
                    orderItem = null;
                }
                // For unit type 2 the ordered amount comes from the line's weight, and for every
                // other type from its quantity. setItemValues likewise stores type 2 as weight.
                if (product != null && product.getUnit() != null && product.getUnit().getUnitType() == 2) {
                    if (orderItem != null) spItemQuantity.getValueFactory().setValue(orderItem.getWeight());
                    else spItemQuantity.getValueFactory().setValue(0D);
                } else {
                    if (orderItem != null) spItemQuantity.getValueFactory().setValue(orderItem.getQuantity());
                    else spItemQuantity.getValueFactory().setValue(0D);
                }
            }
        });

        // When the order lists entities, lines bound to an entity other than the assignment's
        // finish entity are left out. Lines with no entity, or any line when the order has no
        // entities, are kept.
        orderItemList = new ArrayList<>();
        for (OrderItem orderItem : task.getInvoice().getDocOrder().getItems()) {
            if (task.getInvoice().getDocOrder().getEntities().size() > 0) {
                if (orderItem.getEntity() != null) {
                    if (!orderItem.getEntity().getId().equals(assignment.getFinishEntity().getId())) {
                        continue;
                    }
                }
            }
            orderItemList.add(orderItem);
        }

        // Only lines with an active product reach the combo. Each entry is a copy whose name gets
        // the line's batch in parentheses, so the same product in two batches shows as two
        // entries; for example "Milk" with batch A1 becomes "Milk (A1)".
        for (OrderItem orderItem : orderItemList) {
            if (orderItem.getProduct().isActiveBoolean()) {
                Product p = new Product(orderItem.getProduct());
                if (orderItem.getBatch() != null && !orderItem.getBatch().equals("")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(" (").append(orderItem.getBatch()).append(")");
                    if (!p.getProductName().endsWith(sb.toString())) {
                        p.setProductName(p.getProductName() + sb.toString());
                    }
                }
                cbProduct.getItems().add(p);
                // Appended in the same order as the combo entries, which keeps the index lookup in
                // the combo listener aligned.
                comboOrderItemList.add(orderItem);
            }
        }

        // Only the quality list is requested here; its reply in responseDone goes on to fill the
        // form.
        GetQualityDefectListRequest qreq = new GetQualityDefectListRequest(this, REQ_QUALITY_DEFECT_LIST);
        requestsToSent = new CountDownLatch(1); // send 1 requests!

        qreq.makeRequest();

        // Posted to the FX queue rather than run at once. The date pickers are enabled only if a
        // product with expiration control is already set when it runs.
        Platform.runLater(() -> {
            setAllowEdition(!this.disable);
        });
    }

    @Override
    public void handleOk(ActionEvent actionEvent) {
        // On success, doPreSaveItem has already copied the form into item.
        if (!doPreSaveItem()) return;
        if (!newObject) {
            // For an existing entry, the copy takes its start and finish quantity, weight and
            // volume from oldItem, so the comparison ignores amounts. A change to anything else,
            // such as batch, dates or quality, gives item a fresh random id, while an amount-only
            // change keeps the id.
            ControlListItem oi = new ControlListItem(item);
            oi.setStartQuantity(oldItem.getStartQuantity());
            oi.setStartWeight(oldItem.getStartWeight());
            oi.setStartVolume(oldItem.getStartVolume());

            oi.setFinishQuantity(oldItem.getFinishQuantity());
            oi.setFinishWeight(oldItem.getFinishWeight());
            oi.setFinishVolume(oldItem.getFinishVolume());

            if (!oi.equals(oldItem)) {
                item.setId(UUID.randomUUID());
            }
        }
        stage.setResult(ButtonType.OK);
        stage.close();
    }

    @Override
    public void handleCancel(ActionEvent actionEvent) {
        // Closes only after canBeClosed agrees, which may ask the user first.
        if (canBeClosed()) {
            stage.setResult(ButtonType.CANCEL);
            stage.close();
        }
    }

    @Override
    public boolean canBeClosed() {
        // Fills a copy rather than item itself, so asking about unsaved changes never alters the
        // entry. An unchanged form closes without a prompt; otherwise the confirmation text is
        // formatted with the current product name.
        ControlListItem oi = new ControlListItem(item);
        setItemValues(oi);
        if (oi.equals(oldItem)) {
            return true;
        }
        String fmt = Translation.translate("confirm.closeunsaved");
        String msg = String.format(fmt, product != null ? product.getProductName() : "");
        AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION, msg,
                ButtonType.YES, ButtonType.NO);
        alert.showAndWait();
        if (alert.getResult().equals(ButtonType.YES)) return true;
        else return false;
    }

    /**
     * Copies the form into the given entry. Start fields mirror the linked order line, or are all
     * nulled when there is none, and the finish product is the line's product or else the chosen
     * product.
     */
    private void setItemValues(ControlListItem item) {
        if (orderItem != null) {
            item.setOrderItem(orderItem);
            item.setStartProduct(orderItem.getProduct());
            item.setStartWeight(orderItem.getWeight());
            item.setStartQuantity(orderItem.getQuantity());
            item.setStartBatch(orderItem.getBatch());
            item.setStartSeries(orderItem.getSeries());
            item.setStartQuality(orderItem.getQuality());
            item.setStartExpirationDate(orderItem.getExpirationDate());
            item.setStartManufactureDate(orderItem.getManufactureDate());
            item.setFinishProduct(orderItem.getProduct());
        } else {
            item.setOrderItem(null);
            item.setStartProduct(null);
            item.setStartWeight(null);
            item.setStartQuantity(null);
            item.setStartBatch(null);
            item.setStartSeries(null);
            item.setStartQuality(null);
            item.setStartExpirationDate(null);
            item.setStartManufactureDate(null);
            item.setFinishProduct(product);
        }
        // Измеряемые
        if (product != null && product.getUnit() != null
                && (product.getUnit().getUnitType() == 2 || product.getUnit().getUnitType() == 3)) {
            if (product.getUnit().getUnitType() == 2) {
                item.setFinishWeight(spQuantity.getValue());
            }
            if (product.getUnit().getUnitType() == 3) {
                item.setFinishQuantity(spQuantity.getValue());
            }
        } else { // Штучные
            item.setFinishQuantity(spIntQuantity.getValue().doubleValue());
        }

        // An empty batch is stored as null, so "" and null compare alike in later equality checks.
        if (tfBatch.getText() != null && !tfBatch.getText().equals("") ) {
            item.setFinishBatch(tfBatch.getText());
        } else {
            item.setFinishBatch(null);
        }

        Series series = cbSeries.getSelectionModel().getSelectedItem();
        item.setFinishSeries(series);
        Quality quality = cbQuality.getSelectionModel().getSelectedItem();
        item.setFinishQuality(quality);
        item.setFinishExpirationDate(dpExpirationDate.getValue());
        item.setFinishManufactureDate(dpManufactureDate.getValue());
    }

    /**
     * Rejects the form when another entry in itemsList has the same finish product, batch, series,
     * quality, expiration date and manufacture date. The entry being edited is skipped by id; a
     * match shows an error and returns false.
     */
    private boolean checkItems() {
        String batch = tfBatch.getText();
        Series series = cbSeries.getSelectionModel().getSelectedItem();
        Quality quality = cbQuality.getSelectionModel().getSelectedItem();
        LocalDate mdate = dpManufactureDate.getValue();
        LocalDate edate = dpExpirationDate.getValue();
        for (ControlListItem cli : itemsList) {
            if (cli.getId().equals(item.getId())) {
                continue;
            }
            if (!Objects.equals(cli.getFinishProduct().getId(), product.getId())) continue;
            // Two blank batches, such as "" and null, count as equal, because the skip applies
            // only when at least one batch is non-blank and the two differ.
            if ((!StringUtils.isBlank(batch) || !StringUtils.isBlank(cli.getFinishBatch())) && !Objects.equals(batch, cli.getFinishBatch())) continue;
            // Series and quality are compared by id. Both null counts as a match, and only one
            // null counts as different.
            if ((series != null || cli.getFinishSeries() != null)
                    && (series == null || cli.getFinishSeries() == null || !Objects.equals(series.getId(), cli.getFinishSeries().getId()))) continue;
            if ((quality != null || cli.getFinishQuality() != null)
                    && (quality == null || cli.getFinishQuality() == null || !Objects.equals(quality.getId(), cli.getFinishQuality().getId()))) continue;
            if (!Objects.equals(edate, cli.getFinishExpirationDate())) continue;
            if (!Objects.equals(mdate, cli.getFinishManufactureDate())) continue;
            String msg = Translation.translate("error.notunique.controllistitem.product");
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();
            return false;
        }
        return true;
    }

    /**
     * Sums what is already counted against an order line: task order items with no quality set,
     * plus other control-list entries tied to the line whose finish quantity or weight has no
     * last-finish value. Quantities and weights go into one total.
     */
    private double getOrderProductQuantity(OrderItem oi) {
        double quantity = 0.0;
        // taskOrderItemList must already be set, since it is iterated without a null check.
        for (TaskOrderItem toi : taskOrderItemList) {
            if (toi.getOrderItem() != null && toi.getOrderItem().getId().equals(oi.getId())
                    && toi.getQuality() == null) {
                quantity += toi.getOrderProductQuantity();
            }
        }
        for (ControlListItem cli : itemsList) {
            if (cli.getId().equals(item.getId())) continue;
            // The check reduces to: the entry has an order line with the same id as oi.
            if ((cli.getOrderItem() != null)
                    && (cli.getOrderItem() == null || cli.getOrderItem().getId().equals(oi.getId()))) {
                if (cli.getFinishQuantity() != null && cli.getLastFinishQuantity() == null) {
                    quantity += cli.getFinishQuantity();
                }
                if (cli.getFinishWeight() != null && cli.getLastFinishWeight() == null) {
                    quantity += cli.getFinishWeight();
                }
            }
        }
        return quantity;
    }

    /**
     * Runs the save checks in order. A hard failure shows an error and returns false, and passing
     * every check writes the form into item. Some prompts only zero the entered amount on "No" and
     * let the save continue.
     */
    private boolean doPreSaveItem() {
        // Проверяем что продукт вписан
        if (product == null) {
            String msg = String.format(Translation.translate("error.notempty"), Translation.translate("controllistitem.product"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
            alert.showAndWait();

            return false;
        }
        // проверяем количество
        if (product.getUnit() != null && (product.getUnit().getUnitType() == 2 || product.getUnit().getUnitType() == 3)) {
            // Измеряемые
            if (spQuantity.getValue() == null || spQuantity.getValue() == 0) {
                String msg = String.format(Translation.translate("error.notempty"), lItemQuantity.getText());
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spQuantity.requestFocus();
                return false;
            }
        } else {
            // Штучные
            if (spIntQuantity.getValue() == null || spIntQuantity.getValue() == 0) {
                String msg = String.format(Translation.translate("error.notempty"), lItemQuantity.getText());
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                spIntQuantity.requestFocus();
                return false;
            }
        }
        // проверяем batch
        if (product.isPartyAccounting()) {
            if (tfBatch.getText() == null || tfBatch.getText().equals("")) {
                String msg = String.format(Translation.translate("error.notempty"), Translation.translate("controllistitem.batch"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                alert.showAndWait();
                tfBatch.requestFocus();
                return false;
            }
        }
        // ищем OrderItem для продукта
        if (orderItem != null && orderItem.getBatch() != null && !orderItem.getBatch().equals("")) {
            if (!orderItem.getBatch().equals(tfBatch.getText())) {
                // Ищем позицию заказа по партии
                OrderItem oi = orderItem;
                orderItem = findOrderItem(product, tfBatch.getText());
                if (orderItem == null) {
                    AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION,
                            Translation.translate("error.docorder.batch.productnotfound.income"),
                            ButtonType.YES, ButtonType.NO);
                    alert.showAndWait();

                    if (!alert.getResult().equals(ButtonType.YES)) {
                        orderItem = oi;
                        return false;
                    }
                }
            }
        }

        // An expiration date before today asks for confirmation. "No" sets the entered amount to
        // zero, yet the save still goes on.
        if (dpExpirationDate.getValue() != null && LocalDate.now().isAfter(dpExpirationDate.getValue())) {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION,
                    Translation.translate("error.product.expirationdate.income"),
                    ButtonType.YES, ButtonType.NO);
            alert.showAndWait();
            if (!alert.getResult().equals(ButtonType.YES)) {
                if (product.getUnit() == null || (product.getUnit().getUnitType() != 2 && product.getUnit().getUnitType() != 3)) {
                    spIntQuantity.getValueFactory().setValue(0);
                } else {
                    spQuantity.getValueFactory().setValue(0D);
                }
            }
            dpExpirationDate.requestFocus();
        }

        // Проверяем сроки годности
        if (product.isControlOfExpirationDates()) {
            // Если ещё не просрочена
            if (dpExpirationDate.getValue() == null || !LocalDate.now().isAfter(dpExpirationDate.getValue())) {
                if (dpManufactureDate.getValue() == null) {
                    String msg = String.format(Translation.translate("error.notempty"), Translation.translate("controllistitem.manufacturedate"));
                    AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                    alert.showAndWait();
                    dpManufactureDate.requestFocus();
                    return false;
                }
                if (dpExpirationDate.getValue() == null) {
                    String msg = String.format(Translation.translate("error.notempty"), Translation.translate("controllistitem.expirationdate"));
                    AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg, ButtonType.OK);
                    alert.showAndWait();
                    dpExpirationDate.requestFocus();
                    return false;
                }
                // The period comes from the product, or failing that is the day count between the
                // two dates. If goods made 90 days ago have a 120-day period, 90/120 = 0.75
                // exceeds two thirds and triggers the prompt. A zero period gives an infinite
                // share once days have passed, which also triggers it.
                Long storagePeriod = null;
                if (product.getStoragePeriod() != null) {
                    storagePeriod = product.getStoragePeriod().longValue();
                }
                if (storagePeriod == null) {
                    storagePeriod = ChronoUnit.DAYS.between(dpManufactureDate.getValue(), dpExpirationDate.getValue());
                }
                Long passedDays = ChronoUnit.DAYS.between(dpManufactureDate.getValue(), LocalDate.now());
                double passedPercent = passedDays.doubleValue() / storagePeriod;
                if (passedPercent > (2D/3D)) {
                    AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION,
                            Translation.translate("error.product.storageperiod.income"),
                            ButtonType.YES, ButtonType.NO);
                    alert.showAndWait();
                    if (!alert.getResult().equals(ButtonType.YES)) {
                        if (product.getUnit() == null || (product.getUnit().getUnitType() != 2 && product.getUnit().getUnitType() != 3)) {
                            spIntQuantity.getValueFactory().setValue(0);
                        } else {
                            spQuantity.getValueFactory().setValue(0D);
                        }
                    }
                }
            }
        }
        // проверяем превышение количества по заказу, если качество не выбрано
        if (orderItem != null && cbQuality.getValue() == null) {
            double productQuantity = spItemQuantity.getValue();
            double orderQuantity = getOrderProductQuantity(orderItem);
            if (oldItem.getLastFinishQuantity() != null) {
                orderQuantity -= oldItem.getLastFinishQuantity();
            } else if (oldItem.getLastFinishWeight() != null) {
                orderQuantity -= oldItem.getLastFinishWeight();
            }
            if (product.getUnit() == null || (product.getUnit().getUnitType() != 2 && product.getUnit().getUnitType() != 3)) {
                // Штучные
                orderQuantity += spIntQuantity.getValue();
            } else {
                // Измеряемые
                orderQuantity += spQuantity.getValue();
            }
            // Products flagged with dynamic weight skip the over-order check entirely.
            if (orderQuantity > productQuantity && (product.getWithDynamicWeight() == null || !product.getWithDynamicWeight())) {
                if (!TaskOrderItem.checkPermissibleAdditional(product, productQuantity, orderQuantity)) {
                    AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION,
                            Translation.translate("error.product.quantity.permissible.income"),
                            ButtonType.YES, ButtonType.NO);
                    alert.showAndWait();
                    if (!alert.getResult().equals(ButtonType.YES)) {
                        return false;
                    }
                }
            }
        }
        // The uniqueness check runs last and item is written only after it, so a failed save
        // leaves item unchanged; the entered amount may still have been zeroed by an earlier
        // prompt.
        if (!checkItems()) return false;
        setItemValues(item);
        return true;
    }

    /**
     * Matches by id, so a suffixed combo copy is found by its product id, and the first such entry
     * wins. A match fires the combo listener; no match leaves the selection as it was.
     */
    private void selectProduct(Product product) {
        for (Product p : cbProduct.getItems()) {
            if (p.getId().equals(product.getId())) {
                cbProduct.getSelectionModel().select(p);
                break;
            }
        }
    }

    @Override
    public void responseDone(Object resultInstance, String reqKey) {
        if (reqKey.equals(REQ_QUALITY_DEFECT_LIST)) {
            // Unchecked cast: the quality request is expected to deliver a List of Quality.
            List<Quality> qualityList = (List<Quality>) resultInstance;
            Platform.runLater(() -> {
                for (int i = 0; i < qualityList.size(); i++) {
                    cbQuality.getItems().add(qualityList.get(i));
                }
            });
            logger.debug("Qualities loaded");
            // Nothing returns after the quality branch, so control falls through to the
            // form-filling block below.
            requestsToSent.countDown();
        }

        if (reqKey.equals(REQ_SERIES_PRODUCT_LIST)) {
            List<Series> seriesList = (List<Series>) resultInstance;
            logger.debug("Series loaded");
            Platform.runLater(() -> {
                cbSeries.getItems().clear();
                for (int i = 0; i < seriesList.size(); i++) {
                    cbSeries.getItems().add(seriesList.get(i));
                }
                if (this.item != null) {
                    cbSeries.getSelectionModel().select(item.getFinishSeries());
                }
            });
            // Returning here keeps a series reply from re-running the form fill and resetting
            // oldItem.
            return;
        }

        // Runs once the quality reply arrives. For an existing entry it fills the form; for a null
        // one it creates a new entry. Either way it then takes the oldItem snapshot.
        Platform.runLater(() -> {
            if (item != null) {
                if (item.getProductName() != null) {
                    stage.setMainTitleText(item.getProductName());
                }

                product = item.getFinishProduct();
                orderItem = item.getOrderItem();
                if (orderItem == null) {
                    // A product not taken from the order is appended past the order-backed
                    // entries, so when the combo listener looks it up by index it finds no order
                    // line.
                    cbProduct.getItems().add(product);
                }
                if (orderItem != null && orderItem.getBatch() != null && !orderItem.getBatch().equals("")) {
                    Product p = new Product(product);
                    StringBuilder sb = new StringBuilder();
                    sb.append(" (").append(orderItem.getBatch()).append(")");
                    if (!p.getProductName().endsWith(sb.toString())) {
                        p.setProductName(p.getProductName() + sb.toString());
                    }
                    // Selecting fires the combo listener, which clears the batch and dates and may
                    // replace orderItem with the line at the selected index. That is why the
                    // entry's own values are written only after this call.
                    selectProduct(p);
                } else {
                    selectProduct(product);
                }
                tfProductArticuleNumber.setText(product != null && product.getArticleNumber() != null ? product.getArticleNumber() : "");
                tfProductUnit.setText(product != null && product.getUnit() != null && product.getUnit().getUnitName() != null ? product.getUnit().getUnitName() : "");
                if (product != null && product.getUnit() != null && (product.getUnit().getUnitType() == 2 || product.getUnit().getUnitType() == 3)) {
                    if (product.getUnit().getUnitType() == 2) {
                        spItemQuantity.getValueFactory().setValue(orderItem != null ? orderItem.getWeight() : 0D);
                        spQuantity.getValueFactory().setValue(item.getFinishWeight());
                    }
                    if (product.getUnit().getUnitType() == 3) {
                        spItemQuantity.getValueFactory().setValue(orderItem != null ? orderItem.getQuantity() : 0D);
                        spQuantity.getValueFactory().setValue(item.getFinishQuantity());
                    }
                    spQuantity.setVisible(true);
                    spIntQuantity.setVisible(false);
                } else {
                    spItemQuantity.getValueFactory().setValue(orderItem != null ? orderItem.getQuantity() : 0D);
                    // For integer units, the stored finish quantity is truncated to an int for the
                    // spinner; a null quantity shows as 0.
                    spIntQuantity.getValueFactory().setValue(item.getFinishQuantity() != null ? item.getFinishQuantity().intValue() : 0);
                    spQuantity.setVisible(false);
                    spIntQuantity.setVisible(true);
                }


                cbQuality.getSelectionModel().select(item.getFinishQuality());
                dpExpirationDate.setValue(item.getFinishExpirationDate());
                dpManufactureDate.setValue(item.getFinishManufactureDate());
                tfBatch.setText(item.getFinishBatch() != null ? item.getFinishBatch() : "");
            } else {
                /* Новый продукт */
                newObject = true;
                // A new entry gets a random id and the assignment's start and finish entities,
                // with fullEntity false.
                item = new ControlListItem();
                item.setId(UUID.randomUUID());
                item.setStartEntity(assignment.getStartEntity());
                item.setFinishEntity(assignment.getFinishEntity());
                item.setFullEntity(false);
            }
            // The snapshot is taken after every field has been filled, so canBeClosed treats an
            // untouched form as unchanged.
            oldItem = new ControlListItem(item);
            if (product != null) {
                // Series are requested again for the loaded product; the reply reselects the
                // entry's finish series.
                loadSeries(product.getId());
            }
        });
    }

    /**
     * Returns the first order line whose product has this id, whatever its batch; null if none.
     */
    private OrderItem findOrderItem(Product p) {
        for (OrderItem item : orderItemList) {
            if (item.getProduct().getId().equals(p.getId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Requires an exact batch match as well, so lines with a null batch never match.
     */
    private OrderItem findOrderItem(Product p, String batch) {
        for (OrderItem item : orderItemList) {
            if (item.getProduct().getId().equals(p.getId()) && item.getBatch() != null && item.getBatch().equals(batch)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Shows the article number and unit and picks the spinner by unit type. It clears the batch
     * and both dates, which fires the date listeners with null.
     */
    private void setProductParams(Product p) {
        tfProductArticuleNumber.setText(p.getArticleNumber() != null ? p.getArticleNumber() : "");
        tfProductUnit.setText(p.getUnit() != null && p.getUnit().getUnitName() != null ? p.getUnit().getUnitName() : "");
        if (p.getUnit() != null && (p.getUnit().getUnitType() == 2 || p.getUnit().getUnitType() == 3)) {
            spQuantity.setVisible(true);
            spIntQuantity.setVisible(false);
        } else {
            spQuantity.setVisible(false);
            spIntQuantity.setVisible(true);
        }
        tfBatch.setText("");
        dpExpirationDate.setValue(null);
        dpManufactureDate.setValue(null);
        // The batch rule reads the product field rather than p; every caller assigns product to p
        // just before the call. The batch stays editable when the product has party accounting or
        // expiration control and the dialog is not read-only.
        if (!product.isPartyAccounting() && !product.isControlOfExpirationDates() || disable) {
            tfBatch.setDisable(true);
        } else {
            tfBatch.setDisable(false);
        }
        if (!p.isControlOfExpirationDates() || disable) {
            dpExpirationDate.setDisable(true);
            dpManufactureDate.setDisable(true);
        } else {
            dpExpirationDate.setDisable(false);
            dpManufactureDate.setDisable(false);
        }
    }

    /**
     * Opens the product chooser. Picking the product already selected does nothing. A product
     * found in the order is selected, and the combo listener then links the line by index. If no
     * combo entry has that id, only the product field changes.
     */
    public void handleProductChoice() {
        StringBuilder sb = new StringBuilder();
        sb.append("P").append(",").append("S");
        ProductChoiceDialog dlg = new ProductChoiceDialog(stage, sb.toString(), null, null, null, true);
        dlg.showAndWait();

        if (ButtonType.OK.equals(dlg.getResult())) {
            if (product != null) {
                if (product.getId().equals(dlg.getProduct().getId())) {
                    return;
                }
            }
            OrderItem prevOrderItem = orderItem;
            orderItem = findOrderItem(dlg.getProduct());
            if (orderItem == null) {
                // For income orders a product missing from the order can still be accepted after
                // confirmation. It is then added to the combo if absent and selected with no order
                // line.
                if (task.getInvoice().getDocOrder().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
                    String msg;
                    if (task.getInvoice().getDocOrder().getEntities().size() > 0) {
                        msg = Translation.translate("error.docorder.entity.productnotfound.income");
                    } else {
                        msg = Translation.translate("error.docorder.productnotfound.income");
                    }
                    AlertDialog alert = new AlertDialog(stage, Alert.AlertType.CONFIRMATION,
                            msg, ButtonType.YES, ButtonType.NO);
                    alert.showAndWait();
                    if (alert.getResult().equals(ButtonType.YES)) {
                        product = dlg.getProduct();

                        boolean productFind = false;
                        for (Product p : cbProduct.getItems()) {
                            if (p.getId().equals(product.getId())) {
                                productFind = true;
                                break;
                            }
                        }
                        if (!productFind) {
                            cbProduct.getItems().add(product);
                        }
                        selectProduct(product);
                        setProductParams(product);
                        loadSeries(product.getId());
                        return;
                    }
                } else {
                    // For other operation types a missing product is refused outright with an
                    // error.
                    String msg;
                    if (task.getInvoice().getDocOrder().getEntities().size() > 0) {
                        msg = Translation.translate("error.docorder.entity.productnotfound");
                    } else {
                        msg = Translation.translate("error.docorder.productnotfound");
                    }
                    AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR,
                            msg, ButtonType.OK);
                    alert.showAndWait();
                }
                // Reached after "No" or the error, and restores the line that was linked before
                // the chooser opened.
                orderItem = prevOrderItem;
            } else {
                product = dlg.getProduct();
                selectProduct(product);
            }
        }
    }

    @Override
    public void responseError(int status, Exception error, String reqKey) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            // The error message is expected to hold a JSON ServerResponse. Text that does not
            // parse leaves resp null, so the fallback message is shown.
            resp = om.readValue(error.getMessage(), ServerResponse.class);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            logger.debug("Error message is not a server response", e);
        }
        String msg;
        if (resp != null) {
            // The reply's data is formatted into the translated template. If formatting throws,
            // the bare template is shown instead.
            if (resp.getData() != null) {
                // Есть данные - вставим их в сообщение
                try {
                    msg = String.format(Translation.translate(resp.getMessageKey()), resp.getData());
                } catch (Exception e) {
                    msg = Translation.translate(resp.getMessageKey());
                }
            } else {
                msg = Translation.translate(resp.getMessageKey());
            }
        } else {
            // With no usable message at all, a generic translated server error is shown.
            if (error.getLocalizedMessage() == null && error.getMessage() == null) {
                msg = Translation.translate("error.server.unknown");
            } else {
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
            }
        }
        String finalMsg = msg;

        // The alert is shown on the FX thread, since error callbacks are handled through
        // Platform.runLater.
        Platform.runLater(() -> {
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK);
            alert.showAndWait();
        });
    }

    /**
     * Toggles every editable field. The date pickers open only when the product has expiration
     * control, so they stay disabled before a product is set. Save and product choice are hidden
     * rather than disabled, and cbProduct itself is not touched here.
     */
    public void setAllowEdition(boolean allow) {
        spQuantity.setDisable(!allow);
        spIntQuantity.setDisable(!allow);
        tfBatch.setDisable(!allow);
        cbSeries.setDisable(!allow);
        cbQuality.setDisable(!allow);
        if (product != null && product.isControlOfExpirationDates() && allow) {
            dpExpirationDate.setDisable(false);
            dpManufactureDate.setDisable(false);
        } else {
            dpExpirationDate.setDisable(true);
            dpManufactureDate.setDisable(true);
        }

        bnSave.setVisible(allow);
        bnProductChoice.setVisible(allow);
    }
}
