/*
 * Runs the task dialog for one invoice. init shapes the tabs, tables and edit panels by operation
 * type, invoice status and the employee's permissions, then starts a chain of loads: the doc order
 * first, then the task, then a batch of lists whose contents depend on the operation type and
 * status. Every request passes this controller as its callback, and responseDone tells the answers
 * apart by key string, posting UI work to the JavaFX thread. The requestsToSent latch counts
 * answers still due, so totals and the "task" update message wait until a batch has fully
 * answered. Save handlers write the spinner value into the selected row, check it, bind it to an
 * assignment, post it and move on, while the current and changed fields keep the selection and
 * typed values through the reload that follows.
 */
package com.ralderia.wms.wmsclient.controller;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.AssignmentType;
import com.ralderia.wms.common.model.ControlList;
import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.DoubleFormat;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.ListEqualsUtils;
import com.ralderia.wms.common.model.OrderItem;
import com.ralderia.wms.common.model.OrderTare;
import com.ralderia.wms.common.model.PickList;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.PickListItemExpense;
import com.ralderia.wms.common.model.PickListItemStatus;
import com.ralderia.wms.common.model.PickListItemType;
import com.ralderia.wms.common.model.PickListTareItem;
import com.ralderia.wms.common.model.PickListTareItemExpense;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Step;
import com.ralderia.wms.common.model.StepType;
import com.ralderia.wms.common.model.StorageArea;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskEmployeeWork;
import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.common.model.TaskStepEmployee;
import com.ralderia.wms.common.model.TaskStepStatus;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.common.model.config.ModelMetaData;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Settings;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.device.WeightScales;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.CloseDocOrderInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.CloseDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.DeleteAssignmentRequest;
import com.ralderia.wms.wmsclient.net.request.DeleteControlListItemRequest;
import com.ralderia.wms.wmsclient.net.request.DeleteTaskEntityRequest;
import com.ralderia.wms.wmsclient.net.request.FinishGatheringDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.FinishGatheringEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.FinishLoadingDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.GetControlListRequest;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderRequest;
import com.ralderia.wms.wmsclient.net.request.GetPickListItemsExpenseForInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.GetPickListTareItemsForInvoiceTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskEntityForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskForInvoiceRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskOrderItemForDocOrderListRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskOrderItemForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.GetTaskTareForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.NeedAndAllowAddGatheringRequest;
import com.ralderia.wms.wmsclient.net.request.PostAssignmentRequest;
import com.ralderia.wms.wmsclient.net.request.PostControlListItemFinishQuantityRequest;
import com.ralderia.wms.wmsclient.net.request.PostControlListItemRequest;
import com.ralderia.wms.wmsclient.net.request.PostFinishAssignmentControlRequest;
import com.ralderia.wms.wmsclient.net.request.PostFinishAssignmentControlWithCorrectionRequest;
import com.ralderia.wms.wmsclient.net.request.PostModelMetaDataRequest;
import com.ralderia.wms.wmsclient.net.request.PostPickListItemRequest;
import com.ralderia.wms.wmsclient.net.request.PostPickListTareItemRequest;
import com.ralderia.wms.wmsclient.net.request.PostTaskEntityForInvoiceListRequest;
import com.ralderia.wms.wmsclient.net.request.PrintTaskProductsRequest;
import com.ralderia.wms.wmsclient.net.request.PrintWeightRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DatePickerExt;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ExcelExporter;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import com.ralderia.wms.wmsclient.stage.AlertDialog;
import com.ralderia.wms.wmsclient.stage.AssignmentEditDialog;
import com.ralderia.wms.wmsclient.stage.ControlListItemExpenseEditDialog;
import com.ralderia.wms.wmsclient.stage.ModelTableSettingsEditDialog;
import com.ralderia.wms.wmsclient.stage.TaskEmployeeWorkEditDialog;
import com.ralderia.wms.wmsclient.stage.TaskEntityAddDialog;
import com.ralderia.wms.wmsclient.stage.TaskEntityEditDialog;
import com.ralderia.wms.wmsclient.stage.TaskEntityExpenseEditDialog;
import com.ralderia.wms.wmsclient.stage.TaskStepEmployeeEditDialog;
import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import javafx.scene.control.Label;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import okhttp3.ResponseBody;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edit controller for a task dialog. It is typed on Object both as network callback and as table
 * controller, so responses and table rows of the several model types all arrive through the same
 * generic methods.
 *
 * Controller of the task edit dialog for one invoice. The invoice, task and isProductWeighing are
 * read by init, so they must be set before it runs. Its tables report back to this controller as
 * model-table and network callbacks.
 *
 * Editor for a gathering task with three sections: the gathered item, the item being re-checked
 * after control, and the tare item. Each section is refreshed from its current item by its own
 * update method.
 *
 * Controller for the task edit dialog. Every network response arrives through responseDone and is
 * dispatched by its request key. The keys are checked one after another, so exactly one block
 * matches each response.
 *
 * Controller of the task edit dialog. It is also the network callback for its own requests, which
 * are told apart by their request key strings.
 *
 * Controller for the task edit view. It only works with the workflow steps from index stepFrom up
 * to, but not including, stepFrom + stepCount. For example, stepFrom 2 and stepCount 3 cover steps
 * 2, 3 and 4.
 *
 * Controller for the task edit dialog. Its tables use it as their model-table controller, and it
 * is the network callback for delete and metadata-save requests.
 *
 * Edits a task's gathering rows, after-control rows and tare rows. Each save validates the input,
 * binds the row to an assignment, posts it, then moves the selection on.
 *
 * Edit controller for a task: lists task entities of an invoice, records control results for
 * control list items and takes or prints weights from the scales.
 */
public class TaskEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {

    /**
     * Keys handed to each request and matched in responseDone and responseError. responseDone
     * compares against string literals with the same text rather than these constants, so renaming
     * a value here means changing the matching literal there as well.
     */
    private static final String REQ_TASK_INVOICE = "task_invoice";
    private static final String REQ_GET_DOCORDER = "get_docorder";
    private static final String REQ_TASK_ORDER_ITEM_INVOICE = "task_order_item_invoice";
    private static final String REQ_TASK_ORDER_ITEM_DOCORDER = "task_order_item_docorder";
    private static final String REQ_TASK_TARE_INVOICE = "task_tare_invoice";
    private static final String REQ_TASK_ENTITY_INVOICE = "task_entity_invoice";
    private static final String REQ_INVOICE_PICK_LIST_ITEM_LIST = "invoice_pick_list_item_list";
    private static final String REQ_INVOICE_PICK_LIST_TARE_ITEM_LIST = "invoice_pick_list_tare_item_list";
    private static final String REQ_CONTROLLIST = "controllist";
    private static final String REQ_TASK_ENTITY_DELETE = "task_entity_delete";
    private static final String REQ_ASSIGNMENT_SAVE = "assignment_save";
    private static final String REQ_ASSIGNMENT_DELETE = "assignment_delete";
    private static final String REQ_PRINT_TASK_PRODUCTS = "print_task_products";
    private static final String REQ_CLOSE_DOCORDER_INVOICE = "docorder_invoice_close";
    private static final String REQ_CLOSE_DOCORDER = "docorder_close";
    private static final String REQ_FINISHGATHERING_DOCORDER = "docorder_finishgathering";
    private static final String REQ_FINISHGATHERING_EMPLOYEE = "employee_finishgathering";
    private static final String REQ_FINISHCONTROL_DOCORDER = "docorder_finishcontrol";
    private static final String REQ_FINISHLOADING_DOCORDER = "docorder_finishloading";
    private static final String REQ_PICKLISTITEM_SAVE = "picklistitem_save";
    private static final String REQ_PICKLISTTAREITEM_SAVE = "picklisttareitem_save";
    private static final String REQ_CONTROLLISTITEM_FINISHQUANTITY_SAVE = "controllistitem_finishquantity_save";
    private static final String REQ_CONTROLLISTITEM_SAVE = "controllistitem_save";
    private static final String REQ_CONTROLLISTITEM_DELETE = "controllistitem_delete";
    private static final String REQ_ASSIGNMENT_FINISH_CONTROL = "assignment_finishcontrol";
    private static final String REQ_ASSIGNMENT_FINISH_CONTROL_WITHCORRECTION = "assignment_finishcontrol_withcorrection";
    private static final String REQ_PRINT_WEIGHT = "print_weight";
    private static final String REQ_NEEDANDALLOWADDGATHERING = "needandallowaddgathering";
    private static final String REQ_SAVE_MODELMETADATA = "modelmetadata_save";

    private final Logger logger = LoggerFactory.getLogger(TaskEditController.class);

    // Назначения на задание
    @FXML
    private ModelTable<Assignment> tblAssignments;
    // Исполнители по заданию
    @FXML
    private ModelTable<TaskEmployeeWork> tblTaskEmployeeWorks;
    // Адреса приемки
    @FXML
    private ModelTable<TaskEntity> tblDocOrderEntities;
    // Продукты задания
    @FXML
    private SearchableTablePane<TaskOrderItem> tblTaskOrderItems;
    //Упаковочные средства
    @FXML
    private ModelTable<TaskTare> tblTare;
    //фаза комплектации
    //Комплектация
    @FXML
    private SearchableTablePane<PickListItemExpense> tblPickListItems;
    //фаза переборки
    //КОМПЛЕКТАЦИЯ до контртоля
    @FXML
    private SearchableTablePane<PickListItemExpense> tblPickListItemsAfterControl;
    //Технологическая тара
    @FXML
    private ModelTable<PickListTareItemExpense> tblPickListTareItems;
    //фаза контроль и погрузка
    //Контрольный лист по диции
    @FXML
    private SearchableTablePane<ControlListItem> tblControlListItems;

    // Parameters for calculation
    @FXML
    private ComboBox<ClientStorageArea> cbGatheringArea;

    /**
     * Hidden together with the other order weight fields in init whenever the invoice is not an
     * income one.
     */
    @FXML
    private Label lOrderEntityWeight;

    @FXML
    private Label lOrderTareWeight;

    /**
     * Shows the task's entity weight with three decimals once the task arrives, or stays empty
     * when the task has none.
     */
    @FXML
    private TextField tfTaskEntityWeight;

    /**
     * Order-level counterpart of the task entity weight; it is filled on every task load but is
     * visible only for income invoices.
     */
    @FXML
    private TextField tfOrderEntityWeight;

    /**
     * Task tare weight, formatted like the entity weight and left empty when the task reports
     * none.
     */
    @FXML
    private TextField tfTaskTareWeight;

    /**
     * Order tare weight, hidden for non-income invoices.
     */
    @FXML
    private TextField tfOrderTareWeight;

    /**
     * Ordered weight of unit-type-2 products summed over all doc order items in viewWeight.
     */
    @FXML
    private TextField tfWeightWeightProduct;

    /**
     * Ordered weight of every product not of unit type 2, including items whose product or unit is
     * missing.
     */
    @FXML
    private TextField tfWeightOtherProduct;

    /**
     * Sum of the two ordered weight fields above, so it equals weight products plus other
     * products.
     */
    @FXML
    private TextField tfWeight;

    /**
     * Sum of item quantities over the same non-type-2 items whose weight goes into the
     * other-product field.
     */
    @FXML
    private TextField tfQuantity;

    /**
     * Task-side weight of rows that count as weight products because their task quantity is null
     * or zero.
     */
    @FXML
    private TextField tfTaskWeightWeightProduct;

    /**
     * Task-side quantity of rows with a non-zero task quantity, whatever their unit.
     */
    @FXML
    private TextField tfTaskQuantityOtherProduct;

    /**
     * Same split as the task fields, but summed over the whole doc order's task order items.
     */
    @FXML
    private TextField tfOrderWeightWeightProduct;

    /**
     * Quantity part of the order-wide split, filled from orderTaskOrderItemList.
     */
    @FXML
    private TextField tfOrderQuantityOtherProduct;

    /**
     * Total task weight of all task order item rows, counting both kinds.
     */
    @FXML
    private TextField tfTaskWeight;

    /**
     * Total weight over the order-wide rows, counting both kinds.
     */
    @FXML
    private TextField tfOrderWeight;

    /**
     * Caption chosen in init between an income and an outgoing wording by the invoice's operation
     * type.
     */
    @FXML
    private Label lTaskWeightWeightProduct;

    @FXML
    private Label lTaskWeightOtherProduct;

    @FXML
    private Label lOrderWeightWeightProduct;

    @FXML
    private Label lOrderWeightOtherProduct;

    /**
     * Gathered weight of type-2 rows, summed by viewGatheringWeight over the rows currently shown,
     * which are those of the selected area only.
     */
    @FXML
    private TextField tfWeightProduct;

    /**
     * Gathered quantity of rows whose unit is not type 2.
     */
    @FXML
    private TextField tfQuantityOtherProduct;

    /**
     * Total of every finish weight shown, whatever the unit.
     */
    @FXML
    private TextField tfTotalWeight;

    /**
     * After-control counterparts of the gathering totals, summed over the after-control table.
     */
    @FXML
    private TextField tfWeightProductAfterControl;

    @FXML
    private TextField tfQuantityOtherProductAfterControl;

    @FXML
    private TextField tfTotalWeightAfterControl;

    /**
     * Control totals summed by viewControlWeight over the loaded control list items, using each
     * item's finish product unit.
     */
    @FXML
    private TextField tfWeightProductControl;

    @FXML
    private TextField tfQuantityOtherProductControl;

    @FXML
    private TextField tfTotalWeightControl;

    /**
     * Removed from its BorderPane in init when control editing is not allowed; the controls inside
     * still exist and are still written to, they are just no longer shown.
     */
    @FXML
    private GridPane controlListEditGrid;

    /**
     * Gathering edit panel; init removes it unless the invoice is outgoing, in FOR_SELECTION or
     * SELECTION_PROCESS, and the employee may write tasks and pick list items.
     */
    @FXML
    private GridPane pickListEditGrid;

    /**
     * After-control edit panel; it is removed under the same conditions as the control panel, so
     * it shows only while control is running.
     */
    @FXML
    private GridPane pickListEditGridAfterControl;

    /**
     * Tare edit panel, removed together with the gathering panel.
     */
    @FXML
    private GridPane pickListTareEditGrid;

    // Назначения на задание
    @FXML
    private Button bnAddAssignment;

    /**
     * Exports the assignments table to a temporary spreadsheet.
     */
    @FXML
    private Button bnExportAssignment;

    @FXML
    private Button bnListSettingsAssignment;
    // Исполнители по заданию
    @FXML
    private Button bnAddTaskEmployeeWork;

    /**
     * Exports the employee work table to a temporary spreadsheet.
     */
    @FXML
    private Button bnExportTaskEmployeeWork;
    // Адреса приемки
    @FXML
    private Button bnAddDocOrderEntity;

    /**
     * Article number filter for the entity list; getList leaves it out of the request when the
     * text is blank.
     */
    @FXML
    private TextField tfProductArticleNumber;

    /**
     * Product name filter, sent as "product_name" when not blank.
     */
    @FXML
    private TextField tfProductName;

    @FXML
    private Button bnExportDocOrderEntity;

    // Формирование счета
    @FXML
    private Button bnCloseInvoice;

    /**
     * Hidden in init with the invoice close button for outgoing and writing-off invoices or
     * without task write permission.
     */
    @FXML
    private Button bnCloseDocOrder;

    /**
     * Visible only while gathering may be edited; when visible at init time it also gets the Alt+F
     * accelerator.
     */
    @FXML
    private Button bnFinishGathering;

    /**
     * Shown only after the pick list answer contains at least one after-control row.
     */
    @FXML
    private Button bnFinishGatheringAfterControl;

    /**
     * Visible only in FOR_LOADING or LOADING_PROCESS for non-income invoices with task write
     * permission.
     */
    @FXML
    private Button bnFinishLoading;

    /**
     * Shown by the control list handler only when no row exceeds its allowed amount.
     */
    @FXML
    private Button bnFinishControlWithoutCorrection;

    /**
     * Shown when the control list changed or some row exceeds its allowed amount.
     */
    @FXML
    private Button bnFinishControlWithCorrection;

    //Кнопка запуска взвешивания
    @FXML
    private Button bnWeight;

    //Кнопка запуска печати этикетки
    @FXML
    private Button bnPrintWeight;


    /// fase комплектации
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
     * Entity the gathered row is stored into; on save it is resolved to the CONFIGURATION-step
     * gathering assignment that has this entity, and with no choice the assignment is found
     * through the row's pick list instead.
     */
    @FXML
    private ComboBox<Entity> cbEntity;

    /**
     * Visible only with both assignment write and pick list item write permission; enabled per row
     * by status.
     */
    @FXML
    private Button bnPickListItemSave;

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

    /**
     * Weight spinner for tare; the quantity listener set up in init overwrites it with quantity
     * times the tare type weight.
     */
    @FXML
    private DoubleSpinner spTareWeight;

    /**
     * Entity the tare row goes into; tare save always resolves the GATHERING_TARE assignment
     * through this choice.
     */
    @FXML
    private ComboBox<Entity> cbTareEntity;

    @FXML
    private Button bnPickListTareItemSave;
    //// fase после контроля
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
     * Entity choice for after-control rows, limited to CONTROL-step gathering assignments.
     */
    @FXML
    private ComboBox<Entity> cbEntityAfterControl;

    // Кнопка сохранения позиции
    @FXML
    private Button bnPickListItemAfterControlSave;

    /// fase переборки
    // позиция списка сборки, по которой идет работа в задании
    //текущая строка накладной на комплектации
    private PickListItem currentPickListItem;

    /**
     * Fallback row used when the table selection turns null, as it does while the table's items
     * are replaced on reload. A save sets it to the row selected next; the reload clears it once
     * it has reselected the current row by id.
     */
    private PickListItem changedPickListItem;


    // позиция списка сборки для перепроверки, по которой идет работа в задании
    private PickListItem currentPickListItemAfterControl;

    /**
     * Fallback for the after-control table, handled the same way as the gathering one.
     */
    private PickListItem changedPickListItemAfterControl;

    //изменяемое значение после контроля
    private Integer afterControlIntValue;

    /**
     * Fractional after-control value captured before a reload in the control status branch; it is
     * written back only into a spinner that is empty or zero after the reload.
     */
    private Double afterControlDoubleValue;

    // позиция списка сборки, по которой идет работа в тара задании
    private PickListTareItem currentPickListTareItem;

    /**
     * Fallback row for the tare table while its items are replaced.
     */
    private PickListTareItem changedPickListTareItem;

    /**
     * Tare quantity typed before a reload; restored after the reload only into a spinner that is
     * empty or zero.
     */
    private Integer tareIntValue;

    /**
     * Tare weight typed before a reload, restored under the same empty-or-zero rule.
     */
    private Double tareWeightValue;

    /// fase контроль и погрузка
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
    private TextField tfOrderQuantityControl;

    @FXML
    private TextField tfProductUnitControl;

    @FXML
    private TextField tfStartQuantityControl;

    @FXML
    private DoubleSpinner spQuantityControl;

    @FXML
    private IntegerSpinner spIntQuantityControl;

    @FXML
    private ComboBox<Entity> cbEntityControl;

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


    /**
     * Control list row shown in the control edit panel; the table selection listener sets it,
     * falling back to the changed row.
     */
    private ControlListItem currentControlListItem;

    /**
     * Fallback control row; after a save it is the next selected row, and the control list handler
     * clears it after reselecting by id.
     */
    private ControlListItem changedControlListItem;

    //данные о контролях (не обработанные)
    private Entity currentEntityControl;

    //изменяемое значение контроле
    private Integer controlIntValue;

    /**
     * Fractional control value captured by loadEntityControlList only when it differs from the
     * row's stored finish value by more than 1e-6; unlike the other restores it is written back
     * whenever it is set and non-zero.
     */
    private Double controlDoubleValue;

    /**
     * Area chosen in the area combo; while it is null the gathering table shows no rows.
     */
    private ClientStorageArea currentGatheringArea;


    @FXML
    private TabPane tabPane;

    @FXML
    private Tab productTab;

    @FXML
    private Tab assignmentTab;

    @FXML
    private Tab employeeWorkTab;

    @FXML
    private Tab pickListTab;

    @FXML
    private Tab pickListTareTab;

    @FXML
    private Tab pickListAfterControlTab;

    @FXML
    private Tab controlListTab;

    @FXML
    private Tab tareTab;

    // Накладная заказа
    private DocOrderInvoice invoice;
    /**
     * Loaded by the first request of each refresh; the task handler also sets it as the doc order
     * of the task's invoice.
     */
    private DocOrder docOrder;
    // задание
    private Task task;
    /**
     * Task order items of this invoice, loaded only for income invoices and read by viewWeight.
     */
    private List<TaskOrderItem> taskOrderItemList;
    /**
     * Task order items of the whole doc order; checkAllProductsReceived and the after-control
     * total check read it, so those need it loaded first.
     */
    private List<TaskOrderItem> orderTaskOrderItemList;
    /**
     * Task entities of the invoice, possibly narrowed in weighing mode; editAssignment does
     * nothing while it is still null.
     */
    private List<TaskEntity> taskEntityList;
    /**
     * Tare rows of the task, handed to the entity edit dialogs and checked when the invoice is
     * closed.
     */
    private List<TaskTare> taskTareList;
    /**
     * Gathering rows that are not after-control; the area combo, the area filter and the gathering
     * checks all read this list.
     */
    private List<PickListItemExpense> pickListItemExpenseList;
    /**
     * After-control rows split off from the same answer as the gathering rows.
     */
    private List<PickListItemExpense> pickListItemExpenseAfterControlList;
    /**
     * Tare pick rows that are not after-control; the tare total check and checkPickListTareItems
     * read it.
     */
    private List<PickListTareItemExpense> pickListTareItemExpenseList;

    /**
     * Control list of the entity chosen in the control entity combo; it is replaced on each
     * control list answer.
     */
    private ControlList controlList;

    /**
     * Dialog that hosts this controller, set by init; alerts and child dialogs use it as their
     * owner.
     */
    private AbstractEditDialog stage;
    /**
     * Employee of the session, read in init for permissions and the weighing filters.
     */
    private Employee currEmployee;
    // Флаг прав на редактирование задания
    private boolean permissionTaskToEdit;
    /**
     * Assignment write permission; it also gates the pick list save buttons and the add buttons.
     */
    private boolean permissionAssignmentToAdd;
    /**
     * Computed by the entity list handler from the permission for the entity table's model name.
     */
    private boolean permissionDocOrderEntityToAdd;
    private boolean permissionPickListItemToEdit;
    private boolean permissionPickListTareItemToEdit;
    private boolean permissionControlListItemToEdit;
    private boolean permissionControlListItemToDelete;

    /**
     * Used unchecked as indexes into the workflow steps, so stepFrom plus stepCount must not
     * exceed the number of steps or get throws.
     */
    private int stepFrom;
    private int stepCount;

    /**
     * Replaced on each refresh. It is null until refreshContent has run at least once.
     *
     * A latch's count cannot be raised, so each new request replaces this field with a fresh latch
     * that has one more count.
     *
     * Counts responses still outstanding in the current batch. A CountDownLatch cannot be raised,
     * so every new batch replaces it with a fresh latch of the remaining count plus the number of
     * requests about to be sent. Each handled response counts down once, and work that needs the
     * whole batch runs only when the count reaches zero.
     *
     * Counts outstanding requests. It is replaced, not reset, each time a delete is sent.
     *
     * Number of save requests sent and not yet answered. It is replaced, not counted up, whenever
     * a save is posted.
     *
     * A CountDownLatch cannot be counted up, so each posting replaces it with a new latch one
     * higher than the current count. It must be set before any handler that posts runs, and code
     * waiting on an earlier latch does not see later postings.
     */
    private CountDownLatch requestsToSent;

    /**
     * True for an income invoice whose doc order storage area is the warehouse's underdelivery
     * area or its underdelivery-to area; it blocks editing at task level.
     */
    private boolean inUnderdeliveryStoragearea;

    // Вес/количество измеряется device
    /**
     * Set only through setIsProductWeighing. It stays false if that is never called.
     *
     * When set, a saved gathering row whose assignment has no employee is given the current
     * employee.
     */
    private boolean isProductWeighing;

    /**
     * Storage area ids of the current employee, joined with no separator. For example, areas 3 and
     * 12 give "312". Filled only in product-weighing mode.
     *
     * Holds gathered area ids as text. It is tested by substring when entity rows are filtered for
     * product weighing.
     */
    private StringBuilder sbGathering = new StringBuilder("");

    /**
     * Lets each handler skip replacing a table's items when the new rows equal the shown ones, so
     * selection and scroll position stay put.
     */
    private ListEqualsUtils listEqualsUtils = new ListEqualsUtils<>();

    /**
     * Returns the dialog passed to init, or null before init.
     */
    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * Must be called before init, since init and refreshContent read the invoice right away.
     */
    public void setDocOrderInvoice(DocOrderInvoice invoice) {
        this.invoice = invoice;
    }

    /**
     * Sets the half-open range of workflow steps that the add and edit handlers look at.
     */
    public void setStepsParams(int stepFrom, int stepCount) {
        this.stepFrom = stepFrom;
        this.stepCount = stepCount;
    }

    /**
     * Must be called before init, because init decides tabs, listeners and accelerators from this
     * flag.
     */
    public void setIsProductWeighing(boolean isProductWeighing) {
        this.isProductWeighing = isProductWeighing;
    }

    /**
     * Starts one load chain: this request's answer asks for the task, and the task answer sends
     * the list batch. The latch is replaced with a count of one, so any count still pending from
     * earlier requests is dropped.
     */
    public void refreshContent() {
        GetDocOrderRequest docOrderRequest = new GetDocOrderRequest(invoice.getDocOrder().getId(), this, REQ_GET_DOCORDER);
        requestsToSent = new CountDownLatch(1);
        docOrderRequest.makeRequest();
    }

    /**
     * Replaces the latch with one holding n more pending requests. It takes the same lock as
     * countDownRequests, so a countdown cannot land on the latch being replaced and be lost.
     */
    private synchronized void addPendingRequests(int n) {
        // For example, with 2 answers still due and n = 4, the new latch starts at 6.
        requestsToSent = new CountDownLatch((int) requestsToSent.getCount() + n);
    }

    /**
     * Sets up the dialog once per controller. Tabs are removed by operation type and mode, tables
     * are initialised from cached metadata, permission flags are read, edit panels and finish
     * buttons are kept or dropped by invoice status, and selection listeners are attached, all
     * before refreshContent so the first data to arrive fills the panels.
     */
    public void init(AbstractEditDialog stage) {
        this.stage = stage;

        stage.setMainTitleText(invoice.toString());

        // Income invoices keep the product tab and lose every pick list and control tab.
        if (invoice.getType().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
            lTaskWeightWeightProduct.setText(Translation.translate("task.weightproduct.income"));
            lTaskWeightOtherProduct.setText(Translation.translate("task.otherproduct.income"));
            lOrderWeightWeightProduct.setText(Translation.translate("task.weightproduct.order.income"));
            lOrderWeightOtherProduct.setText(Translation.translate("task.otherproduct.order.income"));

            tabPane.getTabs().remove(pickListTab);
            tabPane.getTabs().remove(pickListTareTab);
            tabPane.getTabs().remove(controlListTab);
            tabPane.getTabs().remove(pickListAfterControlTab);
        } else {
            lTaskWeightWeightProduct.setText(Translation.translate("task.weightproduct.expense"));
            lTaskWeightOtherProduct.setText(Translation.translate("task.otherproduct.expense"));
            lOrderWeightWeightProduct.setText(Translation.translate("task.weightproduct.order.expense"));
            lOrderWeightOtherProduct.setText(Translation.translate("task.otherproduct.order.expense"));

            tabPane.getTabs().remove(productTab);

            // Outgoing and other invoices hide the order entity and tare weight fields and their
            // captions.
            tfOrderEntityWeight.setVisible(false);
            tfOrderTareWeight.setVisible(false);
            lOrderEntityWeight.setVisible(false);
            lOrderTareWeight.setVisible(false);

            // Weighing mode narrows the dialog to the pick list tab, leaving the product tab
            // already gone as well.
            if (isProductWeighing) {
                tabPane.getTabs().remove(assignmentTab);
                tabPane.getTabs().remove(employeeWorkTab);
                tabPane.getTabs().remove(pickListTareTab);
                tabPane.getTabs().remove(controlListTab);
                tabPane.getTabs().remove(pickListAfterControlTab);

                tabPane.getSelectionModel().select(pickListTab);
            }

            // Choosing an area filters the gathering table to that area; clearing the choice
            // empties it.
            cbGatheringArea.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
                currentGatheringArea = newValue;
                if (newValue != null) {
                    loadPickListItemsForArea();
                } else {
                    tblPickListItems.clear();
                }
            });

            // Both pick list tables are set up here whether or not control is possible, so the
            // after-control table exists even when its tab is removed.
            ModelMetaData metaData = ModelMetaDataCache.getInstance().get("picklistitem_expense_short");
            tblPickListItems.init(metaData, this);
            tblPickListItems.getModelTable().updateWidth(tblPickListItems.getWidth());
            tblPickListItems.getModelTable().setCursor(Cursor.DEFAULT);

            metaData = ModelMetaDataCache.getInstance().get("picklistitem_expense_aftercontrol_short");
            tblPickListItemsAfterControl.init(metaData, this);
            tblPickListItemsAfterControl.getModelTable().updateWidth(tblPickListItemsAfterControl.getWidth());
            tblPickListItemsAfterControl.getModelTable().setCursor(Cursor.DEFAULT);

            // Without control the control tabs go, except in weighing mode where they were already
            // removed above.
            if (!invoice.isControlExecutable()) {
                if (!isProductWeighing) {
                    tabPane.getTabs().remove(controlListTab);
                    tabPane.getTabs().remove(pickListAfterControlTab);
                }
            } else {
                metaData = ModelMetaDataCache.getInstance().get("controllistitem_expense_control");
                tblControlListItems.init(metaData, this);
                tblControlListItems.getModelTable().updateWidth(tblControlListItems.getWidth());
                tblControlListItems.getModelTable().setCursor(Cursor.DEFAULT);

                // Choosing a control entity looks up the CONTROL-step CONTROL assignment for that
                // entity and fetches its control list, raising the latch by one first; clearing
                // the choice empties the table and hides the add button.
                cbEntityControl.getSelectionModel().selectedItemProperty().addListener((options, oldValue, newValue) -> {
                    currentEntityControl = newValue;
                    if (newValue != null) {
                        Assignment assignment = getAssignmentByEntity(newValue, StepType.CONTROL, AssignmentType.CONTROL);
                        if (assignment != null && assignment.getControlList() != null) {
                            Platform.runLater(() -> {
                                GetControlListRequest req = new GetControlListRequest(assignment.getControlList().getId(), this, "controllist");
                                addPendingRequests(1);
                                req.makeRequest();
                            });
                        }
                    } else {
                        tblControlListItems.clear();
                        bnControlListItemAdd.setVisible(false);
                    }
                });
            }
        }

        // The session employee drives every permission check below and the weighing filters.
        currEmployee = Session.getInstance().getEmployee();

        if (isProductWeighing) {
            for (StorageArea sa : currEmployee.getAreas()) {
                sbGathering.append(sa.getId().toString());
            }
        }

        // Compares storage area ids with both underdelivery areas of the warehouse; each area is
        // checked only when the warehouse has it set.
        inUnderdeliveryStoragearea = false;
        if (invoice.getType().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME && invoice.getDocOrder().getStorageArea() != null &&
                ((invoice.getDocOrder().getWarehouse().getUnderdeliveryArea() != null && invoice.getDocOrder().getStorageArea().getId().equals(invoice.getDocOrder().getWarehouse().getUnderdeliveryArea().getId())) ||
                (invoice.getDocOrder().getWarehouse().getUnderdeliveryAreaTo() != null && invoice.getDocOrder().getStorageArea().getId().equals(invoice.getDocOrder().getWarehouse().getUnderdeliveryAreaTo().getId())))) {
            inUnderdeliveryStoragearea = true;
        }

        ModelMetaData metaData = ModelMetaDataCache.getInstance().get("assignment");
        if (inUnderdeliveryStoragearea) {
            tblAssignments.init(metaData, this, true);
        } else {
            tblAssignments.init(metaData, this);
        }

        // The employee work table always gets the default cursor and its current width right after
        // init.
        metaData = ModelMetaDataCache.getInstance().get("task_employee_work");
        tblTaskEmployeeWorks.init(metaData, this);
        tblTaskEmployeeWorks.updateWidth(tblTaskEmployeeWorks.getWidth());
        tblTaskEmployeeWorks.setCursor(Cursor.DEFAULT);

        // Tare metadata differs by operation type, so income and outgoing tares show different
        // columns.
        if (invoice.getType().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
            metaData = ModelMetaDataCache.getInstance().get("tasktare_income");
        } else {
            metaData = ModelMetaDataCache.getInstance().get("tasktare_expense");
        }
        tblTare.init(metaData, this);

        permissionAssignmentToAdd = false;
        if (currEmployee.havePermission("assignment", EmployeePermissions.Permission.WRITE)) {
            permissionAssignmentToAdd = true;
        }

        // Adding employee work needs assignment write permission and is never offered in an
        // underdelivery area.
        if (!permissionAssignmentToAdd || inUnderdeliveryStoragearea) {
            bnAddTaskEmployeeWork.setVisible(false);
        }

        permissionPickListItemToEdit = false;
        if (currEmployee.havePermission("picklistitem", EmployeePermissions.Permission.WRITE)) {
            permissionPickListItemToEdit = true;
        }

        permissionPickListTareItemToEdit = false;
        if (currEmployee.havePermission("picklisttareitem", EmployeePermissions.Permission.WRITE)) {
            permissionPickListTareItemToEdit = true;
        }

        permissionControlListItemToEdit = false;
        if (currEmployee.havePermission("controllistitem", EmployeePermissions.Permission.WRITE)) {
            permissionControlListItemToEdit = true;
        }

        permissionControlListItemToDelete = false;
        if (currEmployee.havePermission("controllistitem", EmployeePermissions.Permission.DELETE)) {
            permissionControlListItemToDelete = true;
        }

        // Each save button needs assignment write permission as well as write permission for its
        // own row type.
        bnPickListItemSave.setVisible(permissionAssignmentToAdd && permissionPickListItemToEdit);
        bnPickListTareItemSave.setVisible(permissionAssignmentToAdd && permissionPickListTareItemToEdit);

        permissionTaskToEdit = false;
        if (currEmployee.havePermission("task", EmployeePermissions.Permission.WRITE)) {
            permissionTaskToEdit = true;
        }

        // Close buttons are hidden for outgoing and writing-off invoices or without task write
        // permission. Otherwise a doc order with order flag 0 hides only the invoice close button,
        // so an income invoice with flag 0 shows just the doc order close button.
        if (!permissionTaskToEdit || (invoice.getType().getOperationType() == DocOrderType.OPERATION_TYPE_EXPENSE || invoice.getType().getOperationType() == DocOrderType.OPERATION_TYPE_WRITINGOFF)) {
            bnCloseInvoice.setVisible(false);
            bnCloseDocOrder.setVisible(false);
        } else {
            if (invoice.getDocOrder().getOrderFlag() == 0) {
                bnCloseInvoice.setVisible(false);
            }
        }

        // Cleared only after the close buttons were decided, so those ignore the underdelivery
        // case while every check below treats the task as read-only.
        if (inUnderdeliveryStoragearea) {
            permissionTaskToEdit = false;
        }

        // Gathering editing needs task write, pick list item write, a non-income invoice and
        // status FOR_SELECTION or SELECTION_PROCESS; in any other case the finish button and both
        // gathering and tare panels go.
        if (!permissionTaskToEdit || !permissionPickListItemToEdit || invoice.getType().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME ||
                (!invoice.getStatus().getId().equals("FOR_SELECTION") && !invoice.getStatus().getId().equals("SELECTION_PROCESS"))) {
            bnFinishGathering.setVisible(false);
            ((BorderPane) pickListEditGrid.getParent()).getChildren().remove(pickListEditGrid);
            ((BorderPane) pickListTareEditGrid.getParent()).getChildren().remove(pickListTareEditGrid);
        }


        // Control editing also needs control to be executable and status FOR_CONTROL or
        // CONTROL_PROCESS; otherwise both control panels go and the total weight spinner is
        // locked.
        if (!permissionTaskToEdit || !permissionControlListItemToEdit || invoice.getType().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME || !invoice.isControlExecutable() ||
                (!invoice.getStatus().getId().equals("FOR_CONTROL") && !invoice.getStatus().getId().equals("CONTROL_PROCESS"))) {
            ((BorderPane) controlListEditGrid.getParent()).getChildren().remove(controlListEditGrid);
            ((BorderPane) pickListEditGridAfterControl.getParent()).getChildren().remove(pickListEditGridAfterControl);
            spFinishTotalWeight.setDisable(true);
        }

        // Loading can be finished only for non-income invoices in FOR_LOADING or LOADING_PROCESS
        // with task write permission.
        if (!permissionTaskToEdit || invoice.getType().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME ||
                (!invoice.getStatus().getId().equals("FOR_LOADING") && !invoice.getStatus().getId().equals("LOADING_PROCESS"))) {
            bnFinishLoading.setVisible(false);
        }

        // The gathering selection listener is attached under exactly the conditions that keep the
        // gathering panel, so the panel only follows the table when it can be edited.
        if (permissionTaskToEdit && permissionPickListItemToEdit && invoice.getType().getOperationType() != DocOrderType.OPERATION_TYPE_INCOME &&
                (invoice.getStatus().getId().equals("FOR_SELECTION") || invoice.getStatus().getId().equals("SELECTION_PROCESS"))) {
            tblPickListItems.getModelTable().getSelectionModel().selectedItemProperty().addListener(
                    (observable, oldValue, newValue) -> {
                        if (newValue != null) {
                            currentPickListItem = newValue;
                        } else if (changedPickListItem != null) {
                            currentPickListItem = changedPickListItem;
                        } else {
                            currentPickListItem = null;
                        }
                        updateCurrentPickListItemParams();
                    });
        }

        // The after-control listener needs control status and pick list item write permission, but
        // does not check whether control is executable.
        if (permissionTaskToEdit && permissionPickListItemToEdit && invoice.getType().getOperationType() != DocOrderType.OPERATION_TYPE_INCOME &&
                (invoice.getStatus().getId().equals("FOR_CONTROL") || invoice.getStatus().getId().equals("CONTROL_PROCESS"))) {
            tblPickListItemsAfterControl.getModelTable().getSelectionModel().selectedItemProperty().addListener(
                    (observable, oldValue, newValue) -> {
                        if (newValue != null) {
                            currentPickListItemAfterControl = newValue;
                        } else if (changedPickListItemAfterControl != null) {
                            currentPickListItemAfterControl = changedPickListItemAfterControl;
                        } else {
                            currentPickListItemAfterControl = null;
                        }
                        updateCurrentPickListItemAfterControlParams();
                    });
        }

        // The tare listener and the quantity-to-weight link exist only while tare gathering can be
        // edited.
        if (permissionTaskToEdit && permissionPickListTareItemToEdit && invoice.getType().getOperationType() != DocOrderType.OPERATION_TYPE_INCOME &&
                (invoice.getStatus().getId().equals("FOR_SELECTION") || invoice.getStatus().getId().equals("SELECTION_PROCESS"))) {
            tblPickListTareItems.getSelectionModel().selectedItemProperty().addListener(
                    (observable, oldValue, newValue) -> {
                        if (newValue != null) {
                            currentPickListTareItem = newValue;
                        } else if (changedPickListTareItem != null) {
                            currentPickListTareItem = changedPickListTareItem;
                        } else {
                            currentPickListTareItem = null;
                        }
                        updateCurrentPickListTareItemParams();
                    });

            // Tare weight follows the quantity times the weight of the selected tare type
            spIntTareQuantity.valueProperty().addListener((observable, oldValue, newValue) -> {
                // For example, 3 units of a tare type weighing 1.5 give 4.5, while a missing tare
                // type or one of weight 0 gives 0. A weight typed by hand is overwritten as soon
                // as the quantity changes.
                if (newValue != null) {
                    if (currentPickListTareItem != null && currentPickListTareItem.getTareType() != null && currentPickListTareItem.getTareType().getWeight() != 0.0) {
                        spTareWeight.getValueFactory().setValue(currentPickListTareItem.getTareType().getWeight() * newValue.intValue());
                    } else {
                        spTareWeight.getValueFactory().setValue(0.0);
                    }
                } else {
                    spTareWeight.getValueFactory().setValue(0.0);
                }
            });
        }

        // The control table follows its selection only when the control panel was kept above.
        if (permissionTaskToEdit && permissionControlListItemToEdit && invoice.getType().getOperationType() != DocOrderType.OPERATION_TYPE_INCOME &&
                invoice.isControlExecutable() &&
                (invoice.getStatus().getId().equals("FOR_CONTROL") || invoice.getStatus().getId().equals("CONTROL_PROCESS"))) {
            tblControlListItems.getModelTable().getSelectionModel().selectedItemProperty().addListener(
                    (observable, oldValue, newValue) -> {
                        if (newValue != null) {
                            currentControlListItem = newValue;
                        } else if (changedControlListItem != null) {
                            currentControlListItem = changedControlListItem;
                        } else {
                            currentControlListItem = null;
                        }
                        updateCurrentControlListItemParams();

                    });

        }

        // The accelerator is registered only if the button is still visible at this point, so it
        // never fires a hidden finish button.
        if (bnFinishGathering.isVisible()) {
            bnFinishGathering.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.F, KeyCombination.ALT_ANY), new Runnable() {
                @Override
                public void run() {
                    bnFinishGathering.fire();
                }
            });
        }

        // Alt+W triggers a scale reading only in weighing mode with task write permission.
        if (isProductWeighing && permissionTaskToEdit) {
            bnWeight.getScene().getAccelerators().put(new KeyCodeCombination(KeyCode.W, KeyCombination.ALT_ANY), new Runnable() {
                @Override
                public void run() {
                    bnWeight.fire();
                }
            });
        }

        // Runs last so every listener is in place before the first answers fill the tables.
        refreshContent();
    }

    /**
     * Returns the first assignment, in task order, whose start or finish entity has the given
     * entity's id. A null entity matches only assignments with neither entity, and a null step
     * type or assignment type matches any. With several matches the order of the task's assignment
     * list decides.
     */
    private Assignment getAssignmentByEntity(Entity entity, StepType stepType, AssignmentType assignmentType) {
        for (Assignment a : task.getAssignments()) {
            if (((entity != null && ((a.getStartEntity() != null && a.getStartEntity().getId().equals(entity.getId())) ||
                    (a.getFinishEntity() != null && a.getFinishEntity().getId().equals(entity.getId())))) ||
                    (entity == null && a.getStartEntity() == null && a.getFinishEntity() == null)) &&
                    (stepType == null || a.getStep().getStepType().equals(stepType)) &&
                    (assignmentType == null || a.getType().equals(assignmentType))) {
                return a;
            }
        }
        return null;
    }

    // True only when the assignment's pick list has exactly one item and that item is a full entity
    private boolean isAssignmentFullEntity(Assignment a) {
        // Counts the loaded gathering rows that belong to the assignment's pick list, so two
        // matching rows give false even if both are full entity. It needs a pick list and a finish
        // entity and relies on pickListItemExpenseList having been loaded.
        if (a.getPickList() != null && a.getFinishEntity() != null) {
            int n = 0;
            PickListItemExpense item = null;
            for (PickListItemExpense pickListItemExpense : pickListItemExpenseList) {
                if (pickListItemExpense.getPickList().getId().equals(a.getPickList().getId())) {
                    item = pickListItemExpense;
                    n ++;
                }
            }

            if (n != 1) {
                return false;
            }

            return item.isFullEntity();
        }
        return false;
    }

    /**
     * Fills the gathering panel from currentPickListItem. A null row clears every field and
     * disables input; otherwise the unit type picks the spinner, the entity combo is rebuilt, and
     * the save controls are enabled only for rows in FOR_SELECTION or SELECTION_PROCESS.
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
            tfArea.setText(currentPickListItem.getPlace().getArea().toString());
            ftPlace.setText(currentPickListItem.getPlace().toString());
            tfOrderQuantity.setText(currentPickListItem.getItemQuantity() != null ? String.format("%.3f", currentPickListItem.getItemQuantity()) : "");
            tfProductUnit.setText(currentPickListItem.getProductUnit().getUnitName());
            tfStartQuantity.setText(currentPickListItem.getProductQuantity() != null ? String.format("%.3f", currentPickListItem.getProductQuantity()) : "");
            // Units other than types 2 and 3 use the integer spinner. Raising its max first keeps
            // the previous row's smaller limit from getting in the way of the stored value; the
            // max is then set to this row's start quantity.
            if (currentPickListItem.getProductUnit().getUnitType() != 2 && currentPickListItem.getProductUnit().getUnitType() != 3) {
                SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory) spIntQuantity.getValueFactory();
                valueFactory.setMax(Integer.MAX_VALUE);
                if (currentPickListItem.getFinishQuantity() != null)
                    spIntQuantity.getValueFactory().setValue(currentPickListItem.getFinishQuantity().intValue());
                else
                    spIntQuantity.getValueFactory().setValue(0);
                valueFactory.setMax(currentPickListItem.getStartQuantity().intValue());
                spQuantity.setVisible(false);
                bnWeight.setVisible(false);
                bnPrintWeight.setVisible(false);
                spIntQuantity.setVisible(true);
            } else {
                SpinnerValueFactory.DoubleSpinnerValueFactory valueFactory = (SpinnerValueFactory.DoubleSpinnerValueFactory) spQuantity.getValueFactory();
                valueFactory.setMax(Double.MAX_VALUE);
                // Type 2 rows edit the finish weight and type 3 rows the finish quantity, both in
                // the fractional spinner.
                if (currentPickListItem.getProductUnit().getUnitType() == 2) {
                    if (currentPickListItem.getFinishWeight() != null)
                        spQuantity.getValueFactory().setValue(currentPickListItem.getFinishWeight());
                    else
                        spQuantity.getValueFactory().setValue(0.0);
                    // The upper limit comes from the product's getValuePlusDelta applied to the
                    // start weight.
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
                // The print button appears only in weighing mode and only when a print server URL
                // is set.
                if (isProductWeighing && !StringUtils.isBlank(Settings.getInstance().getPrintServerUrl())) {
                    bnPrintWeight.setVisible(true);
                }
                spIntQuantity.setVisible(false);
            }
            cbEntity.getItems().clear();

            // A full-entity assignment, or a doc order of type id "8", locks the choice to the
            // row's own assignment's finish entity.
            if (isAssignmentFullEntity(currentPickListItem.getAssignment()) || invoice.getDocOrder().getType().getId().equals("8")) {
                cbEntity.getItems().add(currentPickListItem.getAssignment().getFinishEntity());
                cbEntity.setValue(currentPickListItem.getAssignment().getFinishEntity());
            } else {
                // Otherwise it offers finish entities of CONFIGURATION-step gathering assignments
                // that are not full entity, and only those whose loaded pick list rows lie in the
                // current row's area or that have no loaded row at all.
                for (Assignment assignment : task.getAssignments()) {
                    if (assignment.getFinishEntity() != null && !isAssignmentFullEntity(assignment)) {

                        // The outer loop keeps going after a match, so pli ends up as the loaded
                        // row matching the last pick list item that has one, and that row's area
                        // decides.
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

                        if (pli == null || pli.getArea().getId().equals(currentPickListItem.getArea().getId()))   //если текущее задание по месту продукта
                            if (assignment.getType().equals(AssignmentType.GATHERING) && assignment.getStep().getStepType().equals(StepType.CONFIGURATION)) {
                                cbEntity.getItems().add(assignment.getFinishEntity());
                            }
                    }
                }
                // A single choice is selected at once. With several, the row's own assignment
                // entity is preselected only when the row already has a finish value, so an
                // untouched row forces an explicit choice.
                if (cbEntity.getItems().size() == 1) {
                    cbEntity.setValue(cbEntity.getItems().get(0));
                } else {
                    if (currentPickListItem.getFinishQuantity() != null || currentPickListItem.getFinishWeight() != null) {
                        cbEntity.setValue(currentPickListItem.getAssignment().getFinishEntity());
                    }
                }
            }
            if (bnPickListItemSave.isVisible()) {
                // Rows past selection are read-only and the weighing buttons hide. Editable rows
                // get focus with the caret at the end, so a scanner or typed value extends the
                // shown number.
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
                        spQuantity.getEditor().end();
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
     * Fills the after-control panel the same way as the gathering one. The entity choices come
     * from CONTROL-step gathering assignments without the area filter, and the spinner always
     * takes focus when a row is shown.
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
            // The max is raised before the stored value is set and then lowered to the row's start
            // quantity, as in the gathering panel.
            if (currentPickListItemAfterControl.getProductUnit().getUnitType() != 2 && currentPickListItemAfterControl.getProductUnit().getUnitType() != 3) {
                SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory) spIntQuantityAfterControl.getValueFactory();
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
            // Full-entity assignments and doc order type id "8" again lock the choice to the row's
            // own finish entity.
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
                // One choice is selected at once; otherwise the row's own entity is preselected
                // only if it already has a finish value.
                if (cbEntityAfterControl.getItems().size() == 1) {
                    cbEntityAfterControl.setValue(cbEntityAfterControl.getItems().get(0));
                } else {
                    if (currentPickListItemAfterControl.getFinishQuantity() != null || currentPickListItemAfterControl.getFinishWeight() != null) {
                        cbEntityAfterControl.setValue(currentPickListItemAfterControl.getAssignment().getFinishEntity());
                    }
                }
            }
            if (bnPickListItemAfterControlSave.isVisible()) {
                if (currentPickListItemAfterControl.getStatus() == PickListItemStatus.FOR_SELECTION || currentPickListItemAfterControl.getStatus() == PickListItemStatus.SELECTION_PROCESS)
                    bnPickListItemAfterControlSave.setDisable(false);
            }
        }
    }

    /**
     * Fills the tare panel from currentPickListTareItem. The stored quantity is set first, which
     * fires the quantity listener and recomputes the weight; the stored finish weight is set
     * afterwards, so a saved weight survives.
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
            tfOrderTareQuantity.setText(currentPickListTareItem.getItemQuantity() != null ? String.valueOf(currentPickListTareItem.getItemQuantity()) : "");
            tfStartTareQuantity.setText(currentPickListTareItem.getStartQuantity() != null ? String.valueOf(currentPickListTareItem.getStartQuantity()) : "");
            // Raising the max to Integer.MAX_VALUE before setting the value keeps the previous
            // row's limit out of the way; the real limit, the start quantity, is applied at the
            // end.
            SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory = (SpinnerValueFactory.IntegerSpinnerValueFactory) spIntTareQuantity.getValueFactory();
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
            valueFactory.setMax(currentPickListTareItem.getStartQuantity());

            cbTareEntity.getItems().clear();
            // Tare entity choices come from CONFIGURATION-step GATHERING_TARE assignments, with
            // the same full-entity and type id "8" rule as the gathering panel.
            if (isAssignmentFullEntity(currentPickListTareItem.getAssignment()) || invoice.getDocOrder().getType().getId().equals("8")) {
                cbTareEntity.getItems().add(currentPickListTareItem.getAssignment().getFinishEntity());
                cbTareEntity.setValue(currentPickListTareItem.getAssignment().getFinishEntity());
            } else {
                for (Assignment a : task.getAssignments()) {
                    if (a.getFinishEntity() != null && !isAssignmentFullEntity(a)) {
                        if (a.getType().equals(AssignmentType.GATHERING_TARE) && a.getStep().getStepType().equals(StepType.CONFIGURATION)) {
                            cbTareEntity.getItems().add(a.getFinishEntity());
                        }
                    }
                }
                if (cbTareEntity.getItems().size() == 1) {
                    cbTareEntity.setValue(cbTareEntity.getItems().get(0));
                } else {
                    if (currentPickListTareItem.getFinishQuantity() != null || currentPickListTareItem.getFinishWeight() != null) {
                        cbTareEntity.setValue(currentPickListTareItem.getAssignment().getFinishEntity());
                    }
                }
            }
            // The save button and entity combo are enabled only for rows still in selection.
            if (bnPickListTareItemSave.isVisible()) {
                if (currentPickListTareItem.getStatus() == PickListItemStatus.FOR_SELECTION || currentPickListTareItem.getStatus() == PickListItemStatus.SELECTION_PROCESS) {
                    bnPickListTareItemSave.setDisable(false);
                    cbTareEntity.setDisable(false);
                }
            }
        }
    }

    /**
     * Fills the control panel from currentControlListItem, showing the finish batch, dates and
     * quality rather than the ordered ones. The spinner follows the finish product's unit type.
     */
    private void updateCurrentControlListItemParams() {
        if (currentControlListItem == null) {
            tfProductArticuleNumberControl.setText("");
            tfProductControl.setText("");
            tfBatchControl.setText("");
            dpManufactureDateControl.setValue(null);
            dpExpirationDateControl.setValue(null);
            ftQualityControl.setText("");
            tfOrderQuantityControl.setText("");
            tfProductUnitControl.setText("");
            tfStartQuantityControl.setText("");
            spQuantityControl.getValueFactory().setValue(0.0);
            spIntQuantityControl.getValueFactory().setValue(0);
            
            bnControlListItemSave.setVisible(false);
            bnControlListItemDefect.setVisible(false);
            spQuantityControl.setDisable(true);
            spIntQuantityControl.setDisable(true);
        } else {
            tfProductArticuleNumberControl.setText(currentControlListItem.getProductArticleNumber());
            tfProductControl.setText(currentControlListItem.getProductName());
            tfBatchControl.setText(currentControlListItem.getFinishBatch() != null ? currentControlListItem.getFinishBatch() : "");
            dpManufactureDateControl.setValue(currentControlListItem.getFinishManufactureDate());
            dpExpirationDateControl.setValue(currentControlListItem.getFinishExpirationDate());
            ftQualityControl.setText(currentControlListItem.getFinishQuality() != null ? currentControlListItem.getFinishQuality().getName() : "");
            tfOrderQuantityControl.setText(currentControlListItem.getItemQuantity() != null ?
                    String.format("%.3f", currentControlListItem.getItemQuantity()) : "");
            tfProductUnitControl.setText(currentControlListItem.getProductUnit().getUnitName());
            tfStartQuantityControl.setText(currentControlListItem.getProductStartQuantity() != null ?
                    String.format("%.3f", currentControlListItem.getProductStartQuantity()) : "");
            
            // unit types 2 (weight) and 3 use the fractional spinner, all others the integer one
            if (currentControlListItem.getFinishProduct().getUnit().getUnitType() == 2
                    || currentControlListItem.getFinishProduct().getUnit().getUnitType() == 3) {
                // Type 2 shows the finish weight and type 3 the finish quantity, each defaulting
                // to 0 when unset.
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
                spIntQuantityControl.setVisible(false);
                spQuantityControl.requestFocus();
                spQuantityControl.getEditor().end();
            } else {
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

            // A control list with a finish total weight is finished, so every row becomes
            // read-only. While it is open, the defect button is offered only for rows tied to an
            // order item.
            if (controlList.getFinishTotalWeight() == null) {
                bnControlListItemSave.setVisible(true);
                bnControlListItemDefect.setVisible(currentControlListItem.getOrderItem() != null);
                spQuantityControl.setDisable(false);
                spIntQuantityControl.setDisable(false);
            } else {
                bnControlListItemSave.setVisible(false);
                bnControlListItemDefect.setVisible(false);
                spQuantityControl.setDisable(true);
                spIntQuantityControl.setDisable(true);
            }
        }
    }
    
    /**
     * Builds one row per employee and step from the task's finished assignments, meaning those
     * with an employee and a finish date. Each row counts its assignments and keeps the earliest
     * start and the latest finish. For example, two finished assignments of one employee in one
     * step, started at times t1 < t2 and finished at f1 < f2, give a count of 2, start t1 and
     * finish f2.
     */
    private void tblTaskEmployeeWorksUpdateData () {

        List<TaskEmployeeWork> list = new ArrayList<>();
        for (int i = 0; i < task.getAssignments().size(); i++) {
            Assignment assignment = task.getAssignments().get(i);

            if (assignment.getEmployee() != null 
                    && assignment.getFinishDate() != null) {
                Employee curentEmployee = assignment.getEmployee();
                Step currentStep = assignment.getStep();

                TaskEmployeeWork taskEmployeeWork = null;
                for (TaskEmployeeWork work : list) {
                    if (work.getEmployee().getId().equals(curentEmployee.getId()) 
                            && work.getStep().getId().equals(currentStep.getId())) {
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
                
                taskEmployeeWork.setCount(taskEmployeeWork.getCount() + 1);

                // Assignments without a start date still count and still move the finish date, but
                // never set the start.
                if (assignment.getStartDate() != null) {
                    if (taskEmployeeWork.getStartDate() == null 
                            || (taskEmployeeWork.getStartDate() != null && assignment.getStartDate().isBefore(taskEmployeeWork.getStartDate()))) {
                        taskEmployeeWork.setStartDate(assignment.getStartDate());
                    }
                }

                if (taskEmployeeWork.getFinishDate() == null 
                        || (taskEmployeeWork.getFinishDate() != null && assignment.getFinishDate().isAfter(taskEmployeeWork.getFinishDate()))) {
                    taskEmployeeWork.setFinishDate(assignment.getFinishDate());
                }

            }
        }
        
        ObservableList<TaskEmployeeWork> workrows = FXCollections.observableArrayList(list);
        // Items are replaced only when the grouped rows differ, so an unchanged table keeps its
        // selection.
        if (!listEqualsUtils.listEquals(tblTaskEmployeeWorks.getItems(), workrows)) {
            tblTaskEmployeeWorks.getItems().clear();
            tblTaskEmployeeWorks.setItems(workrows);
        }
    }

    /**
     * Decides whether employees can still be set for a step. A step that is not scan-unit allows
     * it as soon as any of its statuses is unfinished. Otherwise it allows it only when the step's
     * NEW assignments outnumber its unfinished statuses: 2 NEW with 1 unfinished gives true, 1 NEW
     * with 1 unfinished gives false, and a step with no assignments gives false.
     */
    private boolean stepSetEmployeeAllow(Step step) {
        int notFinishedEmployeeCount = 0;
        for (TaskStepStatus status : task.getStatuses()) {
            if (status.getStep().getId().equals(step.getId()) && !status.isFinished()) {
                notFinishedEmployeeCount++;
            }
        }
        if (!step.isScanUnit()) {
            if (notFinishedEmployeeCount > 0) {
                return true;
            }
        }
        
        int assignmentsCount = 0;
        int newAssignmentsCount = 0;
        for (Assignment assignment : task.getAssignments()) {
            if (assignment.getStep().getId().equals(step.getId())) {
                assignmentsCount++;
                if (assignment.getStatus().getId().equals("NEW")) {
                    newAssignmentsCount++;
                }
            }
        }
        if (assignmentsCount == 0) {
            return false;
        } else if (newAssignmentsCount > notFinishedEmployeeCount) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * True if any step in the configured range allows setting employees; it gates the add
     * assignment button.
     */
    private boolean anyStepsSetEmployeeAllow() {
        for (int i=stepFrom; i < stepFrom + stepCount; i++) {
            Step step = task.getWorkflow().getSteps().get(i);
            if (stepSetEmployeeAllow(step)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the row with the given id and scrolls to it. If no row matches, the selection is
     * left alone and the scroll goes to the last row, since n has reached the last index.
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
     * Same lookup and scroll for the after-control table.
     */
    private void selectPickListItemAfterControlById(UUID id) {
        int n = -1;
        for (PickListItemExpense pickListItemExpense : tblPickListItemsAfterControl.getItems()) {
            n++;
            if (pickListItemExpense.getId().equals(id)) {
                tblPickListItemsAfterControl.getModelTable().getSelectionModel().select(pickListItemExpense);
                break;
            }
        }
        tblPickListItemsAfterControl.getModelTable().scrollTo(n);
    }

    /**
     * Same lookup and scroll for the tare table, which is a plain ModelTable rather than a
     * searchable pane.
     */
    private void selectPickListTareItemById(UUID id) {
        int n = -1;
        for (PickListTareItemExpense pickListTareItemExpense : tblPickListTareItems.getItems()) {
            n++;
            if (pickListTareItemExpense.getId().equals(id)) {
                tblPickListTareItems.getSelectionModel().select(pickListTareItemExpense);
                break;
            }
        }
        tblPickListTareItems.scrollTo(n);
    }

    /**
     * Same lookup and scroll for the control table.
     */
    private void selectControlListItemById(UUID id) {
        int n = -1;
        for (ControlListItem controlListItem : tblControlListItems.getItems()) {
            n++;
            if (controlListItem.getId().equals(id)) {
                tblControlListItems.getModelTable().getSelectionModel().select(controlListItem);
                break;
            }
        }
        tblControlListItems.getModelTable().scrollTo(n);
    }

    /**
     * Selects the row after the one with the given id, or that row itself when it is last: with
     * five rows, a saved row at index 2 moves the selection to 3, while one at 4 stays at 4.
     * Selecting by index fires the selection listener, which loads the panel for the new row.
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

    private void selectNextPickListItemAfterControlById(UUID id) {
        int n = -1;
        for (PickListItemExpense pickListItemExpense : tblPickListItemsAfterControl.getItems()) {
            n++;
            if (pickListItemExpense.getId().equals(id)) {
                break;
            }
        }
        if (tblPickListItemsAfterControl.getItems().size() > n + 1) {
            n++;
        }
        tblPickListItemsAfterControl.getModelTable().getSelectionModel().select(n);
    }

    /**
     * Unlike the others, this one first selects the matched row and then the next index, so the
     * tare listener runs twice.
     */
    private void selectNextPickListTareItemById(UUID id) {
        int n = -1;
        for (PickListTareItemExpense pickListTareItemExpense : tblPickListTareItems.getItems()) {
            n++;
            if (pickListTareItemExpense.getId().equals(id)) {
                tblPickListTareItems.getSelectionModel().select(pickListTareItemExpense);
                break;
            }
        }
        if (tblPickListTareItems.getItems().size() > n + 1) {
            n++;
        }
        tblPickListTareItems.getSelectionModel().select(n);
    }

    private void selectNextControlListItemById(UUID id) {
        int n = -1;
        for (ControlListItem controlListItem : tblControlListItems.getItems()) {
            n++;
            if (controlListItem.getId().equals(id)) {
                break;
            }
        }
        if (tblControlListItems.getItems().size() > n + 1) {
            n++;
        }
        tblControlListItems.getModelTable().getSelectionModel().select(n);
    }
    
    /**
     * Prepares a control list reload. When a row is current, it is kept as the fallback and a
     * typed value is captured only if it differs from the stored finish value by more than 1e-6,
     * so with stored 5 and typed 7, controlIntValue becomes 7. It then refills the entity combo
     * with the finish entity of every CONFIGURATION-step assignment, as is.
     */
    private void loadEntityControlList() {
        controlDoubleValue = null;
        controlIntValue = null;
        if (currentControlListItem != null) {
            changedControlListItem = currentControlListItem;
            if (currentControlListItem.getFinishProduct().getUnit().getUnitType() == 2
                    || currentControlListItem.getFinishProduct().getUnit().getUnitType() == 3) {
                if (currentControlListItem.getFinishProduct().getUnit().getUnitType() == 2 
                        && currentControlListItem.getFinishWeight() != null
                        && Math.abs(currentControlListItem.getFinishWeight().doubleValue() 
                                - spQuantityControl.getValue().doubleValue()) > 1e-06
                ) {
                    controlDoubleValue = spQuantityControl.getValue();
                } else if (currentControlListItem.getFinishProduct().getUnit().getUnitType() == 3 
                        && currentControlListItem.getFinishQuantity() != null
                        && Math.abs(currentControlListItem.getFinishQuantity().doubleValue() 
                                - spQuantityControl.getValue().doubleValue()) > 1e-06
                ) {
                    controlDoubleValue = spQuantityControl.getValue();
                }
            } else {
                if (currentControlListItem.getFinishQuantity() != null
                    && Math.abs(currentControlListItem.getFinishQuantity().doubleValue()
                                - spIntQuantityControl.getValue().intValue()) > 1e-06
                ) {
                    controlIntValue = spIntQuantityControl.getValue();
                }
            }
        } else {
            // With no current row it just picks up the table's selection, leaving both captured
            // values null.
            currentControlListItem = tblControlListItems.getModelTable().getSelectionModel().getSelectedItem();
        }
        
        cbEntityControl.getItems().clear();
        for (Assignment a : task.getAssignments()) {
            if (a.getStep().getStepType().equals(StepType.CONFIGURATION)){
                cbEntityControl.getItems().add(a.getFinishEntity());
            }
        }

        // A single entity is selected automatically only when none was chosen; the caller in the
        // task handler saves and reselects the previous entity itself.
        if (currentEntityControl == null && cbEntityControl.getItems().size() == 1) {
            cbEntityControl.getSelectionModel().select(cbEntityControl.getItems().get(0));
        }
    }
    
    /**
     * Numbers rows from 1 in list order, giving the row numbers shown in the table.
     */
    private void setItemRowNum(List<TaskOrderItem> list) {
        for (int i = 0; i < list.size(); i++) {
            TaskOrderItem taskOrderItem = list.get(i);
            taskOrderItem.setItemRowNum(i + 1);
        }
    }
    
    private void setTareRowNum(List<TaskTare> list) {
        for (int i = 0; i < list.size(); i++) {
            TaskTare taskTare = list.get(i);
            taskTare.setItemRowNum(i + 1);
        }
    }
    
    private void setControlItemRowNum(List<ControlListItem> list) {
        for (int i = 0; i < list.size(); i++) {
            ControlListItem taskControlListItem = list.get(i);
            taskControlListItem.setItemRowNum(i + 1);
        }
    }
    
    private void setPickItemRowNum(List<PickListItemExpense> list) {
        for (int i = 0; i < list.size(); i++) {
            PickListItemExpense taskPickListItem = list.get(i);
            taskPickListItem.setItemRowNum(i + 1);
        }
    }

    private void setPickTareItemRowNum(List<PickListTareItemExpense> list) {
        for (int i = 0; i < list.size(); i++) {
            PickListTareItemExpense taskPickListTareItem = list.get(i);
            taskPickListTareItem.setItemRowNum(i + 1);
        }
    }

    /**
     * Syncs the area combo with the gathering rows in two passes: it drops areas no row uses,
     * walking backwards so removals do not skip items, then adds areas not yet listed. In weighing
     * mode a row counts only if it has no employee or the current one, and its area id text occurs
     * in sbGathering; with "312", ids whose text is "31" or "1" match too.
     */
    private void loadGatheringAreas() {
        //удаляем несовпадающие
        for (int i = cbGatheringArea.getItems().size() - 1; i >= 0; i--) {
            ClientStorageArea area = cbGatheringArea.getItems().get(i);
            boolean findArea = false;
            for (PickListItemExpense pickListItemExpense : pickListItemExpenseList) {
                if ((!isProductWeighing 
                        || pickListItemExpense.getEmployee() == null || pickListItemExpense.getEmployee().getId().equals(currEmployee.getId()))
                        && (pickListItemExpense.getArea().getId().equals(area.getId()) 
                        && (!isProductWeighing || sbGathering.toString().indexOf(pickListItemExpense.getArea().getId().toString()) >= 0))
                ) {
                    //совпали - не удаляем
                    findArea = true;
                    break;
                }
            }

            if (!findArea) {
                //можно удалить зону - не совпадает с заданиями
                cbGatheringArea.getItems().remove(area);
                // Removing the chosen area also forgets it, so the table empties through the null
                // branch below.
                if (currentGatheringArea != null && currentGatheringArea.getId().equals(area.getId())) {
                    currentGatheringArea = null;
                }
            }
        }
        //добавляем непересекающиеся
        for (PickListItemExpense pickListItemExpense : pickListItemExpenseList) {
            if ((!(isProductWeighing) || pickListItemExpense.getEmployee() == null || pickListItemExpense.getEmployee().getId().equals(currEmployee.getId()))
            && !(isProductWeighing && sbGathering.toString().indexOf(pickListItemExpense.getArea().getId().toString()) < 0)) {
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
        }
        
        // With no chosen area, a lone area is selected, and its listener loads the rows. With a
        // chosen area that is still selected the selection does not change and no listener fires,
        // so the rows are reloaded directly.
        if (currentGatheringArea == null) {
            if (cbGatheringArea.getItems().size() == 1) {
                cbGatheringArea.getSelectionModel().select(cbGatheringArea.getItems().get(0));                
            }
        } else {
            if (cbGatheringArea.getSelectionModel().getSelectedItem().
                    getId().equals(currentGatheringArea.getId())) {
                loadPickListItemsForArea();
            }
        }
    }

    /**
     * Shows the gathering rows of the chosen area, numbered from 1. When the rows differ from
     * those shown, it stashes the current entity and spinner values, replaces the items, redraws
     * the totals, reselects the current row by id, and puts the stashed values back only into
     * empty or zero controls. Unchanged rows just refresh the panel.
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

        ObservableList<PickListItemExpense> pickListItemExpenserows = FXCollections.observableArrayList(list);
        
        if (!listEqualsUtils.listEquals(tblPickListItems.getItems(), pickListItemExpenserows)) {
            Entity currentEntity = null;
            Integer intValue = null;
            Double doubleValue = null;
            
            // Values are stashed only when no save fallback is pending; right after a save the
            // fallback is the next row and the spinners already show that row.
            if (changedPickListItem == null && currentPickListItem != null) {
                changedPickListItem = currentPickListItem;
                currentEntity = cbEntity.getValue();
                intValue = spIntQuantity.getValue();
                doubleValue = spQuantity.getValue();
            }

            tblPickListItems.clear();
            tblPickListItems.setItems(pickListItemExpenserows);
            tblPickListItems.refresh();

            viewGatheringWeight();
            
            if (currentPickListItem != null) {
                changedPickListItem = null;
                selectPickListItemById(currentPickListItem.getId());
                if (cbEntity.getValue() == null && currentEntity != null) {
                    cbEntity.getSelectionModel().select(currentEntity);
                }
                // Comparing an int with 1e-6 here simply means the stashed value is non-zero.
                if ((spIntQuantity.getValue() == null || spIntQuantity.getValue() == 0)
                        && intValue != null && Math.abs(intValue) > 1e-06
                ) {
                    spIntQuantity.getValueFactory().setValue(intValue);
                }
                if ((spQuantity.getValue() == null || Math.abs(spQuantity.getValue().doubleValue()) < 1e-06)
                        && doubleValue != null && Math.abs(doubleValue) > 1e-06
                ) {
                    spQuantity.getValueFactory().setValue(doubleValue);
                }
            }

            // If the reselection found nothing, the first row is selected so the panel is never
            // left empty while rows exist.
            if (tblPickListItems.getModelTable().getSelectionModel().getSelectedItem() == null
                    && tblPickListItems.getItems().size() > 0) {
                tblPickListItems.getModelTable().getSelectionModel().select(tblPickListItems.getItems().get(0));
            }
        } else {
            updateCurrentPickListItemParams();
        }
    }

	/**
	 * Shares the lock with addPendingRequests, so a countdown cannot fall between reading the old
	 * count and installing the new latch.
	 */
	private synchronized void countDownRequests() {
		requestsToSent.countDown();
	}

	/**
	 * Single entry point for all successful answers; each branch matches one key, counts the latch
	 * down if the request was counted, and posts UI work with Platform.runLater so it runs on the
	 * JavaFX application thread.
	 */
	public void responseDone(Object resultInstance, String reqKey) {

		// The doc order arrives first and the task request follows only after it, so the task
		// handler can attach this doc order to the task's invoice.
		if (reqKey.equals("get_docorder")) {
			this.docOrder = (DocOrder) resultInstance;
			countDownRequests();
			Platform.runLater(() -> {
				GetTaskForInvoiceRequest req = new GetTaskForInvoiceRequest(invoice.getId(), this, "task_invoice");
				addPendingRequests(1);
				req.makeRequest();
			});
		}

		// The task answer rebuilds the assignment and work tables, decides the add button, fills
		// the weight fields, may close the dialog, and sends the next batch of list requests for
		// the operation type and status.
		if (reqKey.equals("task_invoice")) {
			this.task = (Task) resultInstance;
			task.getInvoice().setDocOrder(this.docOrder);
			logger.debug("Task loaded");
			countDownRequests();
			Platform.runLater(() -> {
				// Re-enables the add buttons that the add dialogs leave disabled after OK, so they
				// come back with each reload.
				bnAddAssignment.setDisable(false);
				bnAddTaskEmployeeWork.setDisable(false);
				bnAddDocOrderEntity.setDisable(false);
				ObservableList<Assignment> assignmentrows = FXCollections
						.observableArrayList(task.getAssignments());
				setAssignmentRowNum(assignmentrows);
				if (!listEqualsUtils.listEquals(tblAssignments.getItems(), assignmentrows)) {
					tblAssignments.getItems().clear();
					tblAssignments.setItems(assignmentrows);
					tblAssignments.refresh();
					tblAssignments.updateWidth(this.tblAssignments.getWidth());
					tblAssignments.setCursor(Cursor.DEFAULT);
				}

				tblTaskEmployeeWorksUpdateData();

				// Assignments can be added only with write permission, outside an underdelivery
				// area, and while some step in range still allows setting employees.
				if (permissionAssignmentToAdd && anyStepsSetEmployeeAllow() && !inUnderdeliveryStoragearea) {
					bnAddAssignment.setVisible(true);
				} else {
					bnAddAssignment.setVisible(false);
				}
				this.tfTaskEntityWeight.setText(
						this.task.getTaskEntityWeight() != null ? String.format("%.3f", this.task.getTaskEntityWeight())
								: "");
				this.tfOrderEntityWeight
						.setText(this.task.getOrderEntityWeight() != null
								? String.format("%.3f", this.task.getOrderEntityWeight())
								: "");
				this.tfTaskTareWeight
						.setText(this.task.getTaskTareWeight() != null
								? String.format("%.3f", this.task.getTaskTareWeight())
								: "");
				this.tfOrderTareWeight
						.setText(this.task.getOrderTareWeight() != null
								? String.format("%.3f", this.task.getOrderTareWeight())
								: "");
				// When the invoice has reached one of these statuses the dialog closes itself with
				// OK.
				if (this.task.getInvoice().getStatus().getId().equals("FINISH")
						|| this.task.getInvoice().getStatus().getId().equals("FINISH_ERROR")
						|| this.task.getInvoice().getStatus().getId().equals("SELECTED")
						|| this.task.getInvoice().getStatus().getId().equals("CONFIRMATION_SELECTION")
						|| this.task.getInvoice().getStatus().getId().equals("CONTROL_FINISH")
						|| this.task.getInvoice().getStatus().getId().equals("LOADED")) {
					this.stage.setResult(ButtonType.OK);
					this.stage.close();
				}
				if (this.task.getInvoice().getStatus().getId().equals("FOR_LOADING") || this.task.getInvoice()
						.getStatus().getId().equals("LOADING_PROCESS")) {
					bnAddDocOrderEntity.setVisible(false);
				}

				// Income invoices need entities, tare and both task order item lists; the latch is
				// raised by four before any of them is sent.
				if (invoice.getDocOrder().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
					tabPane.setVisible(true);
					GetTaskEntityForInvoiceListRequest taskEntityForInvoiceListRequest = new GetTaskEntityForInvoiceListRequest(
							invoice.getId(),
							this, "task_entity_invoice");
					GetTaskTareForInvoiceListRequest taskTareForInvoiceListRequest = new GetTaskTareForInvoiceListRequest(
							invoice.getId(),
							this, "task_tare_invoice");
					GetTaskOrderItemForInvoiceListRequest taskOrderItemForInvoiceListRequest = new GetTaskOrderItemForInvoiceListRequest(
							invoice.getId(),
							this, "task_order_item_invoice");
					GetTaskOrderItemForDocOrderListRequest taskOrderItemForDocOrderListRequest = new GetTaskOrderItemForDocOrderListRequest(
							invoice.getDocOrder().getId(),
							this, "task_order_item_docorder");
					addPendingRequests(4);
					taskEntityForInvoiceListRequest.makeRequest();
					taskTareForInvoiceListRequest.makeRequest();
					taskOrderItemForInvoiceListRequest.makeRequest();
					taskOrderItemForDocOrderListRequest.makeRequest();
				} else{
				
	                // A doc order with tare but no items keeps only the tare pick tab; one without
	                // tare loses that tab.
	                if (docOrder.getTare().size() > 0 && docOrder.getItems().size() == 0 ) {
	                    tabPane.getTabs().remove(pickListTab);
	                    tabPane.getTabs().remove(controlListTab);
	                    tabPane.getTabs().remove(pickListAfterControlTab);
	                }
	                if (docOrder.getTare().size() == 0 ) {
	                    tabPane.getTabs().remove(pickListTareTab);
	                }
				
				tabPane.setVisible(true);
				// In control status the typed after-control values are stashed before the reload,
				// and the doc-order task order items are fetched as well, because the
				// after-control total check reads them; five requests are counted.
				if (this.invoice.getStatus().getId().equals("FOR_CONTROL") || this.invoice.getStatus().getId()
						.equals("CONTROL_PROCESS")) {
					afterControlIntValue = null;
					afterControlDoubleValue = null;
					if (this.currentPickListItemAfterControl != null) {
						this.changedPickListItemAfterControl = this.currentPickListItemAfterControl;
						this.afterControlIntValue = this.spIntQuantityAfterControl.getValue();
						this.afterControlDoubleValue = this.spQuantityAfterControl.getValue();
					} else {
						this.currentPickListItemAfterControl = (PickListItem) tblPickListItemsAfterControl
								.getModelTable()
								.getSelectionModel()
								.getSelectedItem();
					}
					GetTaskEntityForInvoiceListRequest taskEntityForInvoiceListRequest = new GetTaskEntityForInvoiceListRequest(
							invoice.getId(), this, "task_entity_invoice");
					GetTaskTareForInvoiceListRequest taskTareForInvoiceListRequest = new GetTaskTareForInvoiceListRequest(
							invoice.getId(), this, "task_tare_invoice");
					GetPickListItemsExpenseForInvoiceRequest pickListItemsExpenseForInvoiceRequest = new GetPickListItemsExpenseForInvoiceRequest(
							invoice.getId(), PickListItemType.GATHERING.asInt(), this,
							"invoice_pick_list_item_list");
					GetTaskOrderItemForDocOrderListRequest taskOrderItemForDocOrderListRequest = new GetTaskOrderItemForDocOrderListRequest(
							invoice.getDocOrder().getId(), this, "task_order_item_docorder");
					GetPickListTareItemsForInvoiceTypeRequest pickListTareItemsExpenseForInvoiceRequest = new GetPickListTareItemsForInvoiceTypeRequest(
							invoice.getId(), PickListItemType.GATHERING.asInt(), this,
							"invoice_pick_list_tare_item_list");

					addPendingRequests(5);
					taskEntityForInvoiceListRequest.makeRequest();
					taskTareForInvoiceListRequest.makeRequest();
					pickListItemsExpenseForInvoiceRequest.makeRequest();
					taskOrderItemForDocOrderListRequest.makeRequest();
					pickListTareItemsExpenseForInvoiceRequest.makeRequest();
				} else {
					// In any other status the tare values are stashed instead and four requests
					// are counted.
					tareIntValue = null;
					tareWeightValue = null;
					if (this.currentPickListTareItem != null) {
						this.changedPickListTareItem = this.currentPickListTareItem;
						this.tareIntValue = this.spIntTareQuantity.getValue();
						this.tareWeightValue = this.spTareWeight.getValue();
					} else {
						this.currentPickListTareItem = (PickListTareItem) tblPickListTareItems.getSelectionModel()
								.getSelectedItem();
					}
					GetTaskEntityForInvoiceListRequest taskEntityForInvoiceListRequest = new GetTaskEntityForInvoiceListRequest(
							invoice.getId(), this, "task_entity_invoice");
					GetTaskTareForInvoiceListRequest taskTareForInvoiceListRequest = new GetTaskTareForInvoiceListRequest(
							invoice.getId(), this, "task_tare_invoice");
					GetPickListItemsExpenseForInvoiceRequest pickListItemsExpenseForInvoiceRequest = new GetPickListItemsExpenseForInvoiceRequest(
							invoice.getId(), PickListItemType.GATHERING.asInt(), this,
							"invoice_pick_list_item_list");
					GetPickListTareItemsForInvoiceTypeRequest pickListTareItemsExpenseForInvoiceRequest = new GetPickListTareItemsForInvoiceTypeRequest(
							invoice.getId(), PickListItemType.GATHERING.asInt(), this,
							"invoice_pick_list_tare_item_list");
					addPendingRequests(4);
					taskEntityForInvoiceListRequest.makeRequest();
					taskTareForInvoiceListRequest.makeRequest();
					pickListItemsExpenseForInvoiceRequest.makeRequest();
					pickListTareItemsExpenseForInvoiceRequest.makeRequest();
				}

				// Saves the chosen control entity and reselects it after the combo is refilled, so
				// the control list for that entity is reloaded.
				if (invoice.isControlExecutable()) {
					Entity entity = this.currentEntityControl;
					loadEntityControlList();
					if (entity != null)
						cbEntityControl.getSelectionModel().select(entity);
				}
			  }
			});
		}

		// Numbers the rows before handing off, then rebuilds the product table on the JavaFX
		// thread. viewWeight reads both task order item lists, so it runs only once the batch has
		// fully answered; the doc-order handler checks the same way, and either one, or both, may
		// draw.
		if (reqKey.equals("task_order_item_invoice")) {
			this.taskOrderItemList = (List<TaskOrderItem>) resultInstance;
			ObservableList<TaskOrderItem> rows = FXCollections.observableList(taskOrderItemList);
			setItemRowNum(rows);
			countDownRequests();
			logger.debug("Task order items loaded");
			Platform.runLater(() -> {
				ModelMetaData metaData = ModelMetaDataCache.getInstance().get("task_order_item_income");
				tblTaskOrderItems.init(metaData, this);
				tblTaskOrderItems.setItems(rows);
				tblTaskOrderItems.getModelTable().updateWidth(tblTaskOrderItems.getWidth());
				tblTaskOrderItems.getModelTable().setCursor(Cursor.DEFAULT);
				if (requestsToSent.getCount() == 0) {
					viewWeight();
				}
			});
		}

		// Stored for the close and after-control checks; for income invoices it may also trigger
		// the weight view when it completes the batch.
		if (reqKey.equals("task_order_item_docorder")) {
			this.orderTaskOrderItemList = (List<TaskOrderItem>) resultInstance;
			countDownRequests();
			logger.debug("Order task order items loaded");
			if (invoice.getDocOrder().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME && requestsToSent.getCount() == 0) {
				Platform.runLater(() -> viewWeight());
			}
		}

		// Numbers the tare rows and replaces the tare table only when its content changed.
		if (reqKey.equals("task_tare_invoice")) {
			this.taskTareList = (List<TaskTare>) resultInstance;
			setTareRowNum(taskTareList);
			countDownRequests();
			Platform.runLater(() -> {
				ObservableList<TaskTare> taskTarerows = FXCollections.observableArrayList(taskTareList);
				if (!listEqualsUtils.listEquals(tblTare.getItems(), taskTarerows)) {
					tblTare.getItems().clear();
					tblTare.setItems(taskTarerows);
					tblTare.refresh();
				}
				tblTare.updateWidth(tblTare.getWidth());
				tblTare.setCursor(Cursor.DEFAULT);
			});
			logger.debug("Task tare loaded");
		}

		// Filter searches from getList also answer with this key without raising the latch;
		// counting down a latch already at zero has no effect.
		if (reqKey.equals("task_entity_invoice")) {
			this.taskEntityList = (List<TaskEntity>) resultInstance;
			countDownRequests();
			Platform.runLater(() -> {
				if (isProductWeighing) {
					// Hide entities gathered by another employee or having pick list items outside the gathered areas
					for (int i = this.taskEntityList.size() - 1; i >= 0; i--) {
						// In weighing mode, entities whose gathering assignment belongs to another
						// employee are dropped. Own or unassigned ones are dropped if any pick
						// list item lies in an area outside sbGathering, and entities without such
						// an assignment stay.
						Assignment assignment = getAssignmentByEntity(this.taskEntityList.get(i).getEntity(),
								StepType.CONFIGURATION, AssignmentType.GATHERING);
						if (assignment != null) {
							if (assignment.getEmployee() == null || assignment.getEmployee().getId()
									.equals(this.currEmployee.getId())) {
								for (PickListItem pickListItem : assignment.getPickList().getItems()) {
									if (sbGathering.toString().indexOf(pickListItem.getArea().getId().toString()) < 0) {
										  this.taskEntityList.remove(this.taskEntityList.get(i));
										  break;
									}
								}
							} else {
								this.taskEntityList.remove(this.taskEntityList.get(i));
							}
						}
					}
				}
				ModelMetaData metaData;
				// The entity table is re-initialised on every answer, with income or outgoing
				// metadata.
				if (this.docOrder.getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) {
					metaData = ModelMetaDataCache.getInstance().get("taskentity_income");
				} else {
					metaData = ModelMetaDataCache.getInstance().get("taskentity_expense");
				}
				if (inUnderdeliveryStoragearea) {
					tblDocOrderEntities.init(metaData, this, true);
				} else {
					tblDocOrderEntities.init(metaData, this);
				}
				ObservableList<TaskEntity> entityrows = FXCollections.observableArrayList(taskEntityList);
				if (!listEqualsUtils.listEquals(tblDocOrderEntities.getItems(), entityrows)) {
					tblDocOrderEntities.getItems().clear();
					tblDocOrderEntities.setItems(entityrows);
					tblDocOrderEntities.refresh();
				}
				tblDocOrderEntities.updateWidth(tblDocOrderEntities.getWidth());
				tblDocOrderEntities.setCursor(Cursor.DEFAULT);
				permissionDocOrderEntityToAdd = false;
				// Permission to add entities is read from the model name of the metadata just
				// chosen; the button is also hidden when the task has no assignments.
				if (this.currEmployee.havePermission(metaData.getModelName(), EmployeePermissions.Permission.WRITE)) {
					permissionDocOrderEntityToAdd = true;
				}
				if (!permissionDocOrderEntityToAdd || inUnderdeliveryStoragearea
						|| this.task.getAssignments().size() == 0) {
					bnAddDocOrderEntity.setVisible(false);
				}
				// Refreshes the start total weight shown for the control entity from the reloaded
				// entities.
				if (this.currentEntityControl != null && this.taskEntityList != null) {
					for (TaskEntity taskEntity : this.taskEntityList) {
						if (taskEntity.getEntity().getId().equals(this.currentEntityControl.getId())) {
							this.tfStartTotalWeight
									.setText(
											taskEntity.getEntityWeight() != null
													? String.format("%.3f",
													taskEntity.getEntityWeight()) : "");
							break;
						}
					}
				}
			});
			logger.debug("Task entities loaded");
		}

		// Splits one answer into gathering rows and after-control rows. Only after-control rows
		// are numbered here; gathering rows are numbered per area in loadPickListItemsForArea.
		if (reqKey.equals("invoice_pick_list_item_list")) {
			List<PickListItemExpense> resp = (List<PickListItemExpense>) resultInstance;
			this.pickListItemExpenseList = new ArrayList<>();
			this.pickListItemExpenseAfterControlList = new ArrayList<>();
			for (PickListItemExpense pickListItemExpense : resp) {
				if (pickListItemExpense.isAfterControl()) {
					this.pickListItemExpenseAfterControlList.add(pickListItemExpense);
				} else {
					this.pickListItemExpenseList.add(pickListItemExpense);
				}
			}
			setPickItemRowNum(this.pickListItemExpenseAfterControlList); 
			
			// In control status, entities may be added only while after-control rows exist.
			if (this.task.getInvoice().getStatus().getId().equals("FOR_CONTROL") || this.task.getInvoice()
					.getStatus()
					.getId().equals("CONTROL_PROCESS")) {
				if (this.pickListItemExpenseAfterControlList.size() == 0) {
					Platform.runLater(() -> bnAddDocOrderEntity.setVisible(false));
				} else if (permissionDocOrderEntityToAdd && !inUnderdeliveryStoragearea) {
					Platform.runLater(() -> bnAddDocOrderEntity.setVisible(true));
				}
			}
			countDownRequests();
			logger.debug("Task pick list items loaded");
			// Refreshes the area combo, which in turn refreshes the gathering table, then the
			// after-control table, with the same stash-and-restore pattern as the gathering table.
			Platform.runLater(() -> {
				loadGatheringAreas();

				ObservableList<PickListItemExpense> pickListItemExpenseAfterControlrows = FXCollections
						.observableArrayList(
								this.pickListItemExpenseAfterControlList);
				if (!listEqualsUtils.listEquals(tblPickListItemsAfterControl.getItems(),
						pickListItemExpenseAfterControlrows)) {
					tblPickListItemsAfterControl.getItems().clear();
					tblPickListItemsAfterControl.setItems(pickListItemExpenseAfterControlrows);
					tblPickListItemsAfterControl.refresh();
					if (this.currentPickListItemAfterControl != null) {
						this.changedPickListItemAfterControl = null;
						selectPickListItemAfterControlById(this.currentPickListItemAfterControl.getId());
						// A saved value is restored only into a spinner that is empty or zero.
						// Input the user made during the reload is never overwritten. Comparing an
						// int with DoubleFormat.e simply means it is non-zero.
						if ((spIntQuantityAfterControl.getValue() == null || spIntQuantityAfterControl.getValue()==0)
								&& this.afterControlIntValue != null
								&& Math.abs(this.afterControlIntValue.intValue()) > DoubleFormat.e) {
							spIntQuantityAfterControl.getValueFactory().setValue(this.afterControlIntValue);
						}
						if ((spQuantityAfterControl.getValue() == null
								|| Math.abs(spQuantityAfterControl.getValue()) < DoubleFormat.e)
								&& this.afterControlDoubleValue != null
								&& Math.abs(this.afterControlDoubleValue) > DoubleFormat.e) {
							spQuantityAfterControl.getValueFactory().setValue(this.afterControlDoubleValue);
						}
					}
					viewGatheringAfterControlWeight();
				} else {
					updateCurrentPickListItemAfterControlParams();
				}
				// The after-control finish button shows exactly when after-control rows exist.
				bnFinishGatheringAfterControl.setVisible(pickListItemExpenseAfterControlrows.size() > 0);
			});
		}

		// Keeps only tare rows that are not after-control, numbers them, and rebuilds the tare
		// table with the stashed values restored into empty controls.
		if (reqKey.equals("invoice_pick_list_tare_item_list")) {
			List<PickListTareItemExpense> resp = (List<PickListTareItemExpense>) resultInstance;
			this.pickListTareItemExpenseList = new ArrayList<>();
			for (PickListTareItemExpense pickListItemExpense : resp) {
				if (!pickListItemExpense.isAfterControl()) {
					this.pickListTareItemExpenseList.add(pickListItemExpense);
				}
			}
			setPickTareItemRowNum(this.pickListTareItemExpenseList);
			countDownRequests();
			logger.debug("Task pick list tare items loaded");
			Platform.runLater(() -> {
				ModelMetaData metaData = ModelMetaDataCache.getInstance().get("picklisttareitem_expense_short");
				tblPickListTareItems.init(metaData, this);
				ObservableList<PickListTareItemExpense> pickListItemExpenserows = FXCollections
						.observableArrayList(this.pickListTareItemExpenseList);
				if (!listEqualsUtils.listEquals(tblPickListTareItems.getItems(), pickListItemExpenserows)) {
					tblPickListTareItems.getItems().clear();
					tblPickListTareItems.setItems(pickListItemExpenserows);
					tblPickListTareItems.updateWidth(this.tblPickListTareItems.getWidth());
					tblPickListTareItems.setCursor(Cursor.DEFAULT);
					if (this.currentPickListTareItem != null) {
						this.changedPickListTareItem = null;
						selectPickListTareItemById(this.currentPickListTareItem.getId());
						if ((spIntTareQuantity.getValue() == null || spIntTareQuantity.getValue()==0)
								&& this.tareIntValue != null
								&& Math.abs(this.tareIntValue.intValue()) > DoubleFormat.e) {
							spIntTareQuantity.getValueFactory().setValue(this.tareIntValue);
						}
						if ((spTareWeight.getValue() == null || Math.abs(spTareWeight.getValue()) < DoubleFormat.e)
								&& this.tareWeightValue != null && Math.abs(this.tareWeightValue) > DoubleFormat.e) {
							spTareWeight.getValueFactory().setValue(this.tareWeightValue);
						}
					}
				} else {
					updateCurrentPickListTareItemParams();
				}
			});
		}

		// Loads the control list of the chosen entity. Finish buttons and the add button are
		// enabled, the scan-all flag and total weight come from the list, and while the list is
		// open and editable each row is checked for changes and excesses.
		if (reqKey.equals("controllist")) {
			this.controlList = (ControlList) resultInstance;
			setControlItemRowNum(this.controlList.getItems());
			countDownRequests();
			logger.debug("Control list loaded");
			Platform.runLater(() -> {
				bnFinishControlWithoutCorrection.setDisable(false);
				bnFinishControlWithCorrection.setDisable(false);
				if (this.controlList.getFinishTotalWeight() != null) {
					bnControlListItemAdd.setVisible(false);
				} else {
					bnControlListItemAdd.setVisible(true);
				}
				cbScanAllProduct.setSelected(
						this.controlList.getScanAllProduct() != null ? this.controlList.getScanAllProduct() : false);

				if (this.controlList.getFinishTotalWeight() != null) {
					this.spFinishTotalWeight.getValueFactory().setValue(this.controlList.getFinishTotalWeight());
				} else {
					this.spFinishTotalWeight.getValueFactory().setValue(0d);
				}

				// For example, a row with start quantity 10, finish 8 and ordered 10 sets
				// changeList, so both finish buttons show; a finish of 12 also clears
				// allowWithoutCorrection, leaving only the correcting button. A row without an
				// order item sets both flags and stops the scan.
				if (this.permissionControlListItemToEdit && this.controlList.getFinishTotalWeight() == null) {
					boolean changeList = false;
					boolean allowWithoutCorrection = true;
					for (ControlListItem controlListItem : this.controlList.getItems()) {
						if (controlListItem.getOrderItem() == null) {
							changeList = true;
							allowWithoutCorrection = false;
							break;
						}
						// Items of unit type 2 are compared by weight and all others by quantity.
						// A difference above 0.000001 counts as a change, so floating-point noise
						// is ignored. A null finish value, as in loadEntityControlList, counts as
						// neither a change nor an excess.
						if (controlListItem.getFinishProduct().getUnit().getUnitType() == 2) {
							if (controlListItem.getFinishWeight() != null
									&& Math.abs(controlListItem.getStartWeight() - controlListItem.getFinishWeight()) > DoubleFormat.e) {
								changeList = true;
							}

							if (controlListItem.getFinishProduct().getWithDynamicWeight() != null
									&& controlListItem.getFinishProduct().getWithDynamicWeight())
								continue;

							// For weight products the ordered quantity is the limit, widened by
							// the product's getValuePlusDelta when the warehouse allows shipping
							// more. Dynamic-weight products skip this limit after the change
							// check.
							double maxAllowWeight = controlListItem.getItemQuantity();
							if (this.task.getInvoice().getDocOrder().getWarehouse().isAllowMoreShipped()) {
								maxAllowWeight = controlListItem.getFinishProduct().getValuePlusDelta(maxAllowWeight);
							}
							if (controlListItem.getFinishWeight() != null && controlListItem.getFinishWeight() > maxAllowWeight) {
								allowWithoutCorrection = false;
							}
						} else {
							if (controlListItem.getFinishQuantity() != null
									&& Math.abs(controlListItem.getStartQuantity() - controlListItem.getFinishQuantity())
									> DoubleFormat.e) {
								changeList = true;
							}
							if (controlListItem.getFinishQuantity() != null
									&& controlListItem.getFinishQuantity() > controlListItem.getItemQuantity()) {
								allowWithoutCorrection = false;
							}
						}
					}
					// Overwrites the scan-all flag read from the server a few lines above with
					// whether the list changed.
					cbScanAllProduct.setSelected(changeList);
					bnFinishControlWithoutCorrection.setVisible(allowWithoutCorrection);
					bnFinishControlWithCorrection.setVisible(changeList || !allowWithoutCorrection);
					// The total weight spinner is editable only while at least one finish button
					// is shown.
					spFinishTotalWeight.setDisable(!bnFinishControlWithoutCorrection.isVisible()
							&& !bnFinishControlWithCorrection.isVisible());
				} else {
					bnFinishControlWithoutCorrection.setVisible(false);
					bnFinishControlWithCorrection.setVisible(false);
					spFinishTotalWeight.setDisable(true);
				}
				// Only rows added during control, those without an order item, can be deleted, and
				// only while the list is open and the employee has delete permission.
				for (ControlListItem controlListItem : this.controlList.getItems()) {
					controlListItem.setSafeToDelete(permissionControlListItemToDelete
							&& this.controlList.getFinishTotalWeight() == null
							&& controlListItem.getOrderItem() == null);
				}

				ObservableList<ControlListItem> controlListItemExpenserows = FXCollections
						.observableArrayList(this.controlList.getItems());
				if (!listEqualsUtils.listEquals(tblControlListItems.getItems(), controlListItemExpenserows)) {
					tblControlListItems.clear();
					tblControlListItems.setItems(controlListItemExpenserows);
					tblControlListItems.getModelTable().updateWidth(tblControlListItems.getWidth());
					tblControlListItems.getModelTable().setCursor(Cursor.DEFAULT);
					tblControlListItems.refresh();
					if (this.currentControlListItem != null) {
						this.changedControlListItem = null;
						selectControlListItemById(this.currentControlListItem.getId());
						// Restores captured control values whenever they are set and non-zero,
						// without the empty-spinner check the other tables use.
						if (this.controlIntValue != null && this.controlIntValue != 0) {
							spIntQuantityControl.getValueFactory().setValue(this.controlIntValue);
						}
						if (this.controlDoubleValue != null && Math.abs(this.controlDoubleValue) > DoubleFormat.e) {
							spQuantityControl.getValueFactory().setValue(this.controlDoubleValue);
						}
					}
					viewControlWeight();
				} else {
					updateCurrentControlListItemParams();
				}
			});
		}

		// removeTaskEntity may send this together with an assignment save; the "task" update
		// message goes out only when the latch reaches zero, meaning after both.
		if (reqKey.equals("task_entity_delete")) {
			countDownRequests();
			if (this.requestsToSent.getCount() == 0) {
				Platform.runLater(() -> {
					Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
				});
			}
		}

		// Assignment saves and deletes share one branch; the update message waits for the whole
		// batch.
		if ("assignment_save".equals(reqKey) ||
				"assignment_delete".equals(reqKey)) {
			countDownRequests();
			if (this.requestsToSent.getCount() == 0) {
				Platform.runLater(() -> {
					Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
				});
			}
		}

		// Gathering and after-control saves share this key, so both totals are redrawn once every
		// pending save has answered.
		if ("picklistitem_save".equals(reqKey)) {
			countDownRequests();
			if (this.requestsToSent.getCount() == 0) {
				Platform.runLater(() -> {
					viewGatheringWeight();
					viewGatheringAfterControlWeight();
					Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
				});
			}
		}
		
		if ("picklisttareitem_save".equals(reqKey)) {
			countDownRequests();
			if (this.requestsToSent.getCount() == 0) {
				Platform.runLater(() -> {
					Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
				});
			}
		}

		// All control list item posts and deletes share this branch and redraw the control totals
		// when the batch is done.
		if ("controllistitem_finishquantity_save".equals(reqKey)
				|| "controllistitem_save".equals(reqKey) || "controllistitem_delete".equals(reqKey)) {
			countDownRequests();
			if ("controllistitem_save".equals(reqKey)) {
			}
			if (this.requestsToSent.getCount() == 0) {
				Platform.runLater(() -> {
					viewControlWeight();
					Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
				});
			}
		}

		// Copies the answer body into a temporary PDF file and opens it with the desktop's default
		// viewer. This request is not counted in the latch, and I/O failures are rethrown
		// unchecked on the JavaFX thread.
		if (reqKey.equals("print_task_products")) {
			ResponseBody rb = (ResponseBody) resultInstance;
			Platform.runLater(() -> {
				InputStream initialStream = null;
				OutputStream outStream = null;
				try {
					initialStream = rb.byteStream();
					File targetFile = File.createTempFile("task_products", ".pdf");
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
				} catch (IOException e) {
					throw new RuntimeException(e);
				} finally {
					IOUtils.closeQuietly(initialStream);
					IOUtils.closeQuietly(outStream);
				}
			});
		}

		// The server says whether extra gathering is needed and allowed; the user confirms it, and
		// a NO leaves it off. Weighing mode then finishes only the employee's gathering, otherwise
		// the whole doc order, and that request is counted.
		if ("needandallowaddgathering".equals(reqKey)) {
			Boolean needAndAllowAddGathering = (Boolean) resultInstance;
			Boolean[] finalNeedAndAllowAddGathering = { needAndAllowAddGathering };
			Platform.runLater(() -> {
				boolean addGathering = finalNeedAndAllowAddGathering[0];
				if (addGathering) {
					AlertDialog dlg = new AlertDialog(stage, Alert.AlertType.CONFIRMATION,
							Translation.translate("docorder.addgathering.confirm"), ButtonType.YES,
							ButtonType.NO);
					dlg.showAndWait();
					if (!dlg.getResult().equals(ButtonType.YES)) {
						addGathering = false;
					}
				}
				if (!isProductWeighing) {
					bnFinishGathering.setDisable(true);
					FinishGatheringDocOrderRequest req = new FinishGatheringDocOrderRequest(
							this.invoice.getDocOrder(),
							addGathering, this, "docorder_finishgathering");
					addPendingRequests(1);
					req.makeRequest();
				} else {
					bnFinishGathering.setDisable(true);
					FinishGatheringEmployeeRequest req = new FinishGatheringEmployeeRequest(this.invoice.getDocOrder(),
							addGathering, this, "employee_finishgathering");
					addPendingRequests(1);
					req.makeRequest();
				}
			});
		}

		// Closing and finishing requests share one branch. A finish-gathering answer whose data is
		// "SELECTION_PROCESS" re-enables the button and keeps the dialog open; every other answer
		// closes the dialog with OK once the batch is done.
		if ("docorder_invoice_close".equals(reqKey)
				|| "docorder_close".equals(reqKey)
				|| "docorder_finishgathering".equals(reqKey) || "employee_finishgathering".equals(reqKey)
				|| "docorder_finishloading".equals(reqKey) || "docorder_finishcontrol".equals(reqKey)) {
			countDownRequests();
			ServerResponse resp = (ServerResponse) resultInstance;
			if (this.requestsToSent.getCount() == 0) {
				Platform.runLater(() -> {
					Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
					if (("docorder_finishgathering".equals(reqKey) || "employee_finishgathering".equals(reqKey))
							&& resp.getData() != null && resp.getData().equals("SELECTION_PROCESS")) {
						bnFinishGathering.setDisable(false);
					} else {
						this.stage.setResult(ButtonType.OK);
						this.stage.close();
					}
				});
			}
		}

		// Finishing control only sends the update message; the reload that follows reflects the
		// new state.
		if ("assignment_finishcontrol_withcorrection".equals(reqKey) ||
				"assignment_finishcontrol".equals(reqKey)) {
			countDownRequests();
			if (this.requestsToSent.getCount() == 0) {
				Platform.runLater(() -> {
					Session.getInstance().getUpdateClientEndpoint().sendMessage("task");
				});
			}
		}

		// Returns while answers are still due. At zero, await returns at once, so this does not
		// block.
		if (this.requestsToSent.getCount() > 0) {
			return;
		}
		try {
			this.requestsToSent.await(15, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

    /**
     * Builds a message from the error and shows it on the JavaFX thread. The error text is first
     * read as a JSON ServerResponse whose message key is translated and, when data is present,
     * formatted with it, falling back to the plain translation if formatting fails. Text that is
     * not such JSON is shown as is, or a generic key when there is none.
     */
    @Override
    public void responseError( int status, Exception error, String reqKey ) {
        ObjectMapper om = new ObjectMapper();
        ServerResponse<LinkedHashMap> resp = null;
        try {
            resp = om.readValue( error.getMessage(), ServerResponse.class );
        }
        catch ( JsonProcessingException | IllegalArgumentException e ) {
        }
        String msg;
        if ( resp != null ) {
            if ( resp.getData() != null ) {
                try {
                    msg = String.format( Translation.translate( resp.getMessageKey() ), resp.getData() );
                }
                catch ( Exception e ) {
                    msg = Translation.translate( resp.getMessageKey() );
                }
            }
            else
                msg = Translation.translate( resp.getMessageKey() );
        }
        else {
            if ( error.getLocalizedMessage() == null && error.getMessage() == null )
                msg = Translation.translate( "error.server.unknown" );
            else
                msg = error.getLocalizedMessage() != null ? error.getLocalizedMessage() : error.getMessage();
        }

        String finalMsg = msg;
        // Re-enables whichever button was disabled before the failed request, so the user can
        // retry; an answer with status 452 also sends the update message and closes the dialog
        // with OK.
        Platform.runLater( () -> {
            AlertDialog alert = new AlertDialog( stage, Alert.AlertType.ERROR, finalMsg, ButtonType.OK );
            alert.showAndWait();
            if ( "picklistitem_save".equals( reqKey ) ) {
                bnPickListItemSave.setDisable( false );
                bnPickListItemAfterControlSave.setDisable( false );
            }
            if ( "picklisttareitem_save".equals( reqKey ) )
                bnPickListTareItemSave.setDisable( false );
            if ( "assignment_finishcontrol_withcorrection".equals( reqKey ) || "assignment_finishcontrol".equals( reqKey ) ) {
                bnFinishControlWithoutCorrection.setDisable( false );
                bnFinishControlWithCorrection.setDisable( false );
            }
            if ( "controllistitem_save".equals( reqKey ) ) {
                bnControlListItemAdd.setDisable( false );
                bnControlListItemDefect.setDisable( false );
            }
            if ( "controllistitem_finishquantity_save".equals( reqKey ) )
                bnControlListItemSave.setDisable( false );
            if ( "docorder_finishgathering".equals( reqKey ) || "employee_finishgathering".equals( reqKey ) )
                bnFinishGathering.setDisable( false );
            if ( "docorder_finishgathering".equals( reqKey ) )
                bnFinishGatheringAfterControl.setDisable( false );
            if ( "docorder_finishloading".equals( reqKey ) )
                bnFinishLoading.setDisable( false );
            if ( "docorder_invoice_close".equals( reqKey ) ) {
                bnCloseInvoice.setDisable( false );
            }
            if ( "docorder_close".equals( reqKey ) ) {
                bnCloseDocOrder.setDisable( false );
            }
            if ( status == 452 ) {
                Session.getInstance().getUpdateClientEndpoint().sendMessage( "task" );
                stage.setResult( ButtonType.OK );
                stage.close();
            }
        } );
    }

    /**
     * Nothing blocks closing, so handleClose always closes with CANCEL.
     */
    public boolean canBeClosed() {
        return true;
    }

    @Override
    public void handleSave() throws JsonProcessingException {
    }

    @Override
    public void handleClose() {
        if ( canBeClosed() ) {
            stage.setResult( ButtonType.CANCEL );
            stage.close();
        }
    }

    /**
     * True only if every assignment has a finish date; a task without assignments passes.
     */
    private boolean checkAssignments() {
        for ( Assignment a : task.getAssignments() ) {
            if ( a.getFinishDate() == null )
                return false;
        }
        return true;
    }

    /**
     * Non-defect rows tied to an order item fail when their difference is negative and
     * checkPermissibleMissing rejects the quantities; a row with difference -2 fails unless that
     * check accepts it. Tare rows tied to order tare fail when more was received than ordered, for
     * example 6 of 5.
     */
    private boolean checkAllProductsReceived() {
        for ( TaskOrderItem item : orderTaskOrderItemList ) {
            if ( ( item.getQuality() == null || !item.getQuality().isDefect() ) && item.getOrderItem() != null ) {
                Double productQuantity = item.getProductQuantity();
                Double orderQuantity = item.getOrderProductQuantity();
                Double difference = item.getDifference();
                if ( difference < 0 && !TaskOrderItem.checkPermissibleMissing( item.getProduct(), productQuantity, orderQuantity ) ) {
                    return false;
                }
            }
        }
        for ( TaskTare tare : taskTareList ) {
            if ( tare.getOrderTare() != null && tare.getQuantity().intValue() > tare.getOrderTareTypeQuantity().intValue() )
                return false;
        }
        return true;
    }

    /**
     * Requires all assignments finished and a confirmation. When everything counts as received, a
     * second question decides the scope: NO closes the whole doc order, while YES, or an
     * incomplete receipt, closes only this invoice.
     */
    public void handleCloseInvoice( ActionEvent actionEvent ) {
        if ( !checkAssignments() ) {
            AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorderinvoice.close.assignment.error" ), ButtonType.OK );
            dlg.showAndWait();
            return;
        }
        AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.CONFIRMATION, Translation.translate( "docorderinvoice.close.confirm" ), ButtonType.YES, ButtonType.NO );
        dlg.showAndWait();
        if ( !dlg.getResult().equals( ButtonType.YES ) )
            return;
        if ( checkAllProductsReceived() ) {
            dlg = new AlertDialog( stage, Alert.AlertType.CONFIRMATION, Translation.translate( "docorderinvoice.allproductsreceived.confirm" ), ButtonType.YES, ButtonType.NO );
            dlg.showAndWait();
            if ( !dlg.getResult().equals( ButtonType.YES ) ) {
                bnCloseDocOrder.setDisable( true );
                CloseDocOrderRequest req = new CloseDocOrderRequest( invoice.getDocOrder(), this, "docorder_close" );
                addPendingRequests( 1 );
                req.makeRequest();
                return;
            }
        }
        bnCloseInvoice.setDisable( true );
        CloseDocOrderInvoiceRequest req = new CloseDocOrderInvoiceRequest( invoice, this, "docorder_invoice_close" );
        addPendingRequests( 1 );
        req.makeRequest();
    }
    
    /**
     * Closes the whole doc order after the same assignment check and a confirmation; the button
     * stays disabled until the answer or an error.
     */
    public void handleCloseDocOrder( ActionEvent actionEvent ) {
        if ( !checkAssignments() ) {
            AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.close.assignment.error" ), ButtonType.OK );
            dlg.showAndWait();
            return;
        }
        AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.CONFIRMATION, Translation.translate( "docorder.close.confirm" ), ButtonType.YES, ButtonType.NO );
        dlg.showAndWait();
        if ( !dlg.getResult().equals( ButtonType.YES ) )
            return;
        bnCloseDocOrder.setDisable( true );
        CloseDocOrderRequest req = new CloseDocOrderRequest( invoice.getDocOrder(), this, "docorder_close" );
        addPendingRequests( 1 );
        req.makeRequest();
    }

    private boolean checkPickListItems() {
        for ( PickListItemExpense pickListItem : pickListItemExpenseList ) {
            // While weighing, only items of the areas already gathered are checked
            if ( isProductWeighing && sbGathering.toString().indexOf( pickListItem.getArea().getId().toString() ) < 0 )
                continue;
            // A row counts as done when either its finish quantity or its finish weight is set.
            if ( pickListItem.getFinishQuantity() == null && pickListItem.getFinishWeight() == null )
                return false;
        }
        return true;
    }

    /**
     * Every tare row needs a finish quantity; an empty list passes.
     */
    private boolean checkPickListTareItems() {
        for ( PickListTareItemExpense pickListItem : pickListTareItemExpenseList ) {
            if ( pickListItem.getFinishQuantity() == null )
                return false;
        }
        return true;
    }

    /**
     * Checks run in order, stopping at the first failure: pick rows done, every assignment has a
     * finish entity, then a finish place, then all assignments finished. The request asks the
     * server about extra gathering without raising the latch, and its answer continues in
     * responseDone.
     */
    public void handleFinishGathering( ActionEvent actionEvent ) {
        if ( !checkPickListItems() || !checkPickListTareItems() ) {
            AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishgathering.picklist.error" ), ButtonType.OK );
            dlg.showAndWait();
            return;
        }
        for ( Assignment a : task.getAssignments() ) {
            if ( a.getFinishEntity() == null ) {
                AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishgathering.assignment.entitynull.error" ), ButtonType.OK );
                dlg.showAndWait();
                return;
            }
        }
        for ( Assignment a : task.getAssignments() ) {
            if ( a.getFinishPlace() == null ) {
                AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishgathering.assignment.placenull.error" ), ButtonType.OK );
                dlg.showAndWait();
                return;
            }
        }
        if ( !checkAssignments() ) {
            AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishgathering.assignment.error" ), ButtonType.OK );
            dlg.showAndWait();
            return;
        }
        NeedAndAllowAddGatheringRequest req = new NeedAndAllowAddGatheringRequest( docOrder.getId(), this, "needandallowaddgathering" );
        req.makeRequest();
    }

    /**
     * Every after-control row needs a finish quantity or weight.
     */
    private boolean checkPickListItemsAfterControl() {
        for ( PickListItemExpense pickListItem : pickListItemExpenseAfterControlList ) {
            if ( pickListItem.getFinishQuantity() == null && pickListItem.getFinishWeight() == null )
                return false;
        }
        return true;
    }

    /**
     * Besides the gathering checks, every control list must already have a finish total weight.
     * The doc order is then finished without extra gathering.
     */
    public void handleFinishGatheringAfterControl( ActionEvent actionEvent ) {
        if ( !checkPickListItemsAfterControl() ) {
            AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishgathering.picklist.error" ), ButtonType.OK );
            dlg.showAndWait();
            return;
        }
        for ( Assignment a : task.getAssignments() ) {
            if ( a.getControlList() != null && a.getControlList().getFinishTotalWeight() == null ) {
                AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishgathering.assignment.control.error" ), ButtonType.OK );
                dlg.showAndWait();
                return;
            }
        }
        for ( Assignment a : task.getAssignments() ) {
            if ( a.getFinishEntity() == null ) {
                AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishgathering.assignment.entitynull.error" ), ButtonType.OK );
                dlg.showAndWait();
                return;
            }
        }
        for ( Assignment a : task.getAssignments() ) {
            if ( a.getFinishPlace() == null ) {
                AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishgathering.assignment.placenull.error" ), ButtonType.OK );
                dlg.showAndWait();
                return;
            }
        }
        if ( !checkAssignments() ) {
            AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishgathering.assignment.error" ), ButtonType.OK );
            dlg.showAndWait();
            return;
        }
        bnFinishGatheringAfterControl.setDisable( true );
        FinishGatheringDocOrderRequest req = new FinishGatheringDocOrderRequest( invoice.getDocOrder(), false, this, "docorder_finishgathering" );
        addPendingRequests( 1 );
        req.makeRequest();
    }

    /**
     * Copies the control entity's weight into the list's start total weight, then requires a
     * finish total weight whenever any row has a positive finish quantity or weight; with all rows
     * at zero, a zero total is accepted. It writes straight into the assignment's own control
     * list.
     */
    private boolean setControlListValues( Assignment assignment ) {
        if ( currentEntityControl != null ) {
            for ( TaskEntity taskEntity : taskEntityList ) {
                if ( taskEntity.getEntity().getId().equals( currentEntityControl.getId() ) ) {
                    if ( taskEntity.getEntityWeight() != null )
                        assignment.getControlList().setStartTotalWeight( taskEntity.getEntityWeight() );
                    break;
                }
            }
        }
        if ( spFinishTotalWeight.getValue() == null || Math.abs( spFinishTotalWeight.getValue() ) < DoubleFormat.e ) {
            boolean noneSelected = true;
            for ( ControlListItem controlListItem : assignment.getControlList().getItems() ) {
                if ( controlListItem.getFinishQuantity() != null && controlListItem.getFinishQuantity() > 0 || controlListItem.getFinishWeight() != null && controlListItem.getFinishWeight() > DoubleFormat.e ) {
                    noneSelected = false;
                    break;
                }
            }
            if ( !noneSelected ) {
                String msg = String.format( Translation.translate( "error.notempty" ), Translation.translate( "controllist.finishtotalweight" ) );
                AlertDialog alert = new AlertDialog( stage, Alert.AlertType.ERROR, msg, ButtonType.OK );
                alert.showAndWait();
                spFinishTotalWeight.requestFocus();
                spFinishTotalWeight.getEditor().end();
                return false;
            }
        }
        assignment.getControlList().setFinishTotalWeight( spFinishTotalWeight.getValue() );
        assignment.getControlList().setScanAllProduct( cbScanAllProduct.isSelected() );
        return true;
    }

    /**
     * Needs a chosen entity with a CONTROL-step CONTROL assignment that is already finished. The
     * assignment gets copies of the task, doc order and invoice before it is posted, and both
     * finish buttons stay disabled until an answer arrives.
     */
    public void handleFinishControlWithoutCorrection( ActionEvent actionEvent ) {
        if ( cbEntityControl.getValue() == null )
            return;
        Assignment assignment = getAssignmentByEntity( cbEntityControl.getValue(), StepType.CONTROL, AssignmentType.CONTROL );
        if ( assignment == null )
            return;
        if ( assignment.getFinishDate() == null ) {
            AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishcontrol.assignment.error" ), ButtonType.OK );
            dlg.showAndWait();
            return;
        }
        if ( !setControlListValues( assignment ) )
            return;
        assignment.setTask( new Task( task ) );
        assignment.setOrder( new DocOrder( docOrder ) );
        assignment.setInvoice( new DocOrderInvoice( task.getInvoice() ) );
        bnFinishControlWithoutCorrection.setDisable( true );
        bnFinishControlWithCorrection.setDisable( true );
        PostFinishAssignmentControlRequest req = new PostFinishAssignmentControlRequest( assignment, this, "assignment_finishcontrol" );
        addPendingRequests( 1 );
        req.makeRequest();
    }

    /**
     * Same preparation as the version without correction; only the request and its key differ.
     */
    public void handleFinishControlWithCorrection( ActionEvent actionEvent ) {
        if ( cbEntityControl.getValue() == null )
            return;
        Assignment assignment = getAssignmentByEntity( cbEntityControl.getValue(), StepType.CONTROL, AssignmentType.CONTROL );
        if ( assignment == null )
            return;
        if ( assignment.getFinishDate() == null ) {
            AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishcontrol.assignment.error" ), ButtonType.OK );
            dlg.showAndWait();
            return;
        }
        if ( !setControlListValues( assignment ) )
            return;
        assignment.setTask( new Task( task ) );
        assignment.setOrder( new DocOrder( docOrder ) );
        assignment.setInvoice( new DocOrderInvoice( task.getInvoice() ) );
        bnFinishControlWithoutCorrection.setDisable( true );
        bnFinishControlWithCorrection.setDisable( true );
        PostFinishAssignmentControlWithCorrectionRequest req = new PostFinishAssignmentControlWithCorrectionRequest( assignment, this, "assignment_finishcontrol_withcorrection" );
        addPendingRequests( 1 );
        req.makeRequest();
    }

    /**
     * Finishes loading once all assignments are finished.
     */
    public void handleFinishLoading( ActionEvent actionEvent ) {
        if ( !checkAssignments() ) {
            AlertDialog dlg = new AlertDialog( stage, Alert.AlertType.ERROR, Translation.translate( "docorder.finishloading.assignment.error" ), ButtonType.OK );
            dlg.showAndWait();
            return;
        }
        bnFinishLoading.setDisable( true );
        FinishLoadingDocOrderRequest req = new FinishLoadingDocOrderRequest( invoice.getDocOrder(), this, "docorder_finishloading" );
        addPendingRequests( 1 );
        req.makeRequest();
    }

	/**
	 * For each step in range that allows it, collects employees: those of unfinished statuses are
	 * locked against deletion, and those of NEW assignments not yet listed can be removed. The
	 * count is at least 1. The add button stays disabled after OK until the next task load
	 * re-enables it.
	 */
	public void handleAddAssignment(ActionEvent actionEvent) {
		List<TaskStepEmployee> list = new ArrayList<>();
		for (int i = stepFrom; i < stepFrom + stepCount; i++) {
			Step step = task.getWorkflow().getSteps().get(i);
			if (stepSetEmployeeAllow(step)) {
				TaskStepEmployee taskStepEmployee = new TaskStepEmployee();
				taskStepEmployee.setTask(task);
				taskStepEmployee.setStep(step);
				//assigned
				for (TaskStepStatus status : task.getStatuses()) {
					if (status.getStep().getId().equals(step.getId()) && !status.isFinished()) {
						Employee e = new Employee(status.getEmployee());
						//don't delete status employee, just add assignment employee if (s)he doesn't present
						e.setSafeToDelete(false);
						taskStepEmployee.getEmployees().add(e);
					}
				}
				//not assigned
				for (Assignment assignment : task.getAssignments()) {
					if (assignment.getStep().getId().equals(step.getId())
							&& assignment.getStatus().getId().equals("NEW")
							&& assignment.getEmployee() != null) {
						boolean find = false;
						for (Employee e : taskStepEmployee.getEmployees()) {
							if (e.getId().equals(assignment.getEmployee().getId())) {
								find = true;
								break;
							}
						}
						if (!find) {
							Employee e = new Employee(assignment.getEmployee());
							//assignment employee may be deleted
							e.setSafeToDelete(true);
							taskStepEmployee.getEmployees().add(e);
						}
					}
				}
				taskStepEmployee.setEmployeesCount(Math.max(1, taskStepEmployee.getEmployees().size()));
				list.add(taskStepEmployee);
			}
		}

		bnAddAssignment.setDisable(true);
		TaskStepEmployeeEditDialog dlg = new TaskStepEmployeeEditDialog(stage, list);
		dlg.showAndWait();
		if (!ButtonType.OK.equals(dlg.getResult())) {
			bnAddAssignment.setDisable(false);
		}
	}

	/**
	 * Exports the table to a temporary spreadsheet and opens it with the desktop's default
	 * application; failures are rethrown unchecked.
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
	 * The settings dialog sees the metadata as list-view-only and not selectable, and both flags
	 * are restored on either outcome. On OK the table is rebuilt with the new metadata from copies
	 * of its rows, keeping each change time, and the metadata is posted outside the latch.
	 */
	public void handleListSettingsAssignment(ActionEvent actionEvent) {
		ModelMetaData md = tblAssignments.getMetaData();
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
			List<Assignment> assignments = new ArrayList<>();
			for (Assignment assignment : tblAssignments.getItems()) {
				assignments.add(new Assignment(assignment));
				assignments.get(assignments.size() - 1).setChangeTime(assignment.getChangeTime());
			}
			tblAssignments.init(md, this);
			tblAssignments.getItems().addAll(assignments);
			tblAssignments.refresh();
			tblAssignments.updateWidth(tblAssignments.getWidth());
			tblAssignments.setCursor(Cursor.DEFAULT);
			PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, "modelmetadata_save");
			req.makeRequest();
		} else {
			md.setListViewOnly(listViewOnly);
			md.setSelectable(selectable);
		}
	}

	/**
	 * Offers only entities not yet bound to any assignment as start or finish entity, and does
	 * nothing until the entity list has loaded.
	 */
	private void editAssignment(Window window, Assignment assignment) {
		if (taskEntityList == null) {
			return;
		}
		List<TaskEntity> entityList = new ArrayList<>();
		for (TaskEntity taskEntity : taskEntityList) {
			Assignment a = getAssignmentByEntity(taskEntity.getEntity(), null, null);
			if (a == null) {
				entityList.add(taskEntity);
			}
		}
		AssignmentEditDialog dlg = new AssignmentEditDialog(window, assignment, entityList);
		dlg.showAndWait();
	}

	/**
	 * Only double clicks outside the header open an assignment, and never in an underdelivery
	 * area.
	 */
	public void handleAssignmentsTableClick(MouseEvent ev) {
		if (ev.getClickCount() == 1) {
			return;
		}
		if (tblAssignments.checkMouseEventOnHeader(ev)) {
			return;
		}
		Assignment a = tblAssignments.getSelectionModel().getSelectedItem();
		if (a == null) {
			return;
		}
		//if we in underdelivery storagearea - disable edit on task level (enabled at task entity level)
		if (!inUnderdeliveryStoragearea) {
			editAssignment(stage, a);
		}
	}

	/**
	 * Deletes after a confirmation; the counted answer triggers the update message.
	 */
	private void removeAssignment(Window window, Assignment assignment) {
		//confirm
		AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION,
				String.format(Translation.translate("confirm.delete"),
						Translation.translate("assignment.this")), ButtonType.YES, ButtonType.NO);
		dlg.showAndWait();
		if (!dlg.getResult().equals(ButtonType.YES)) {
			return;
		}

		DeleteAssignmentRequest req = new DeleteAssignmentRequest(assignment.getId(), this, "assignment_delete");
		addPendingRequests(1);
		req.makeRequest();
	}

	/**
	 * Edits a copy of the entity along with an assignment. The search stops at the first
	 * assignment that either has this entity as finish entity or has none, and the latter is bound
	 * to this entity in a copy. Without one, a new assignment is built on the first ask-product
	 * step in range; with no such step nothing opens.
	 */
	private void editTaskEntity(Window window, TaskEntity taskEntity) {
		Assignment assignment = null;
		if (task.getInvoice().getDocOrder().getOperationType() == DocOrderType.OPERATION_TYPE_INCOME) { //receipt
			//find assignment for this entity
			for (Assignment a : task.getAssignments()) {
				if (a.getFinishEntity() != null && a.getFinishEntity().getId().equals(taskEntity.getEntity().getId())) {
					assignment = new Assignment(a);
					break;
				} else if (a.getFinishEntity() == null) {
					assignment = new Assignment(a);
					assignment.setStartEntity(taskEntity.getEntity());
					assignment.setFinishEntity(taskEntity.getEntity());
					break;
				}
			}

			if (assignment == null) {
				//there we are creating new assignment
				//first, look for appropriate step to assign
				Step step = null;
				for (int i = stepFrom; i < stepFrom + stepCount; i++) {
					Step s = task.getWorkflow().getSteps().get(i);
					if (s.isAskProduct()) {
						step = s;
						break;
					}
				}
				if (step == null) {
					return;
				} else {
					// The new income assignment is a RECEPTION one with both entities set and an
					// empty control list.
					assignment = new Assignment();
					assignment.setId(UUID.randomUUID());
					assignment.setInvoice(invoice);
					assignment.setOrder(invoice.getDocOrder());
					assignment.setTask(task);
					assignment.setStep(step);
					assignment.setStartEntity(taskEntity.getEntity());
					assignment.setFinishEntity(taskEntity.getEntity());
					assignment.setType(AssignmentType.RECEPTION);

					//new assignment must have control list
					ControlList controlList = new ControlList();
					assignment.setControlList(controlList);
				}
			}
			TaskEntity te = new TaskEntity(taskEntity);
			TaskEntityEditDialog dlg = new TaskEntityEditDialog(stage, te, task, taskOrderItemList,
					taskTareList, assignment, inUnderdeliveryStoragearea);
			dlg.showAndWait();
		} else { //dispatch
			//find assignment for this entity
			for (Assignment a : task.getAssignments()) {
				if (a.getFinishEntity() != null && a.getFinishEntity().getId().equals(taskEntity.getEntity().getId())) {
					assignment = new Assignment(a);
					break;
				} else if (a.getFinishEntity() == null) {
					assignment = new Assignment(a);
					assignment.setFinishEntity(taskEntity.getEntity());
					break;
				}
			}

			if (assignment == null) {
				//there we are creating new assignment
				//first, look for appropriate step to assign
				Step step = null;
				for (int i = stepFrom; i < stepFrom + stepCount; i++) {
					Step s = task.getWorkflow().getSteps().get(i);
					if (s.isAskProduct()) {
						step = s;
						break;
					}
				}
				if (step == null) {
					return;
				} else {
					// The new outgoing assignment is a GATHERING one with only a finish entity and
					// an empty pick list.
					assignment = new Assignment();
					assignment.setId(UUID.randomUUID());
					assignment.setInvoice(task.getInvoice());
					assignment.setOrder(docOrder);
					assignment.setTask(task);
					assignment.setStep(step);
					assignment.setFinishEntity(taskEntity.getEntity());
					assignment.setType(AssignmentType.GATHERING);

					//new assignment must have pick list
					PickList pickList = new PickList();
					assignment.setPickList(pickList);
				}
			}
			TaskEntity te = new TaskEntity(taskEntity);
			TaskEntityExpenseEditDialog dlg = new TaskEntityExpenseEditDialog(stage, te, task, taskTareList, assignment);
			dlg.showAndWait();
		}
	}

	/**
	 * Double clicks outside the header open the entity editor.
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
	 * After a confirmation, an assignment holding this entity as finish entity is unbound on the
	 * task's own object and posted together with the delete. The latch is set to exactly the
	 * requests sent, two or one, dropping any count still pending.
	 */
	private void removeTaskEntity(Window window, TaskEntity taskEntity) {
		//confirm
		AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION, String.format(Translation.translate("confirm.delete"),
				taskEntity.getEntity().getCode()), ButtonType.YES, ButtonType.NO);
		dlg.showAndWait();
		if (!dlg.getResult().equals(ButtonType.YES)) {
			return;
		}

		Assignment assignment = null;
		for (Assignment a : task.getAssignments()) {
			if (a.getFinishEntity() != null && a.getFinishEntity().getId().equals(taskEntity.getEntity().getId())) {
				assignment = a;
				break;
			}
		}

		if (assignment != null) {
			assignment.setStartEntity(null);
			assignment.setFinishEntity(null);
			PostAssignmentRequest assignmentRequest = new PostAssignmentRequest(assignment, this, "assignment_save");
			DeleteTaskEntityRequest req = new DeleteTaskEntityRequest(task.getId(),
					taskEntity.getEntity().getId(), this, "task_entity_delete");

			requestsToSent = new CountDownLatch(2);
			assignmentRequest.makeRequest();
			req.makeRequest();
		} else {
			DeleteTaskEntityRequest req = new DeleteTaskEntityRequest(task.getId(),
					taskEntity.getEntity().getId(), this, "task_entity_delete");

			requestsToSent = new CountDownLatch(1);
			req.makeRequest();
		}
	}

	/**
	 * Offers steps that still allow setting employees; with none nothing opens, and a single step
	 * is preselected. The button stays disabled after OK until the next task load.
	 */
	public void handleAddTaskEmployeeWork(ActionEvent actionEvent) {
		TaskEmployeeWork work = new TaskEmployeeWork();
		work.setTask(task);
		work.setCount(1);
		List<Step> stepList = new ArrayList<>();
		for (int i = stepFrom; i < stepFrom + stepCount; i++) {
			Step s = task.getWorkflow().getSteps().get(i);
			if (stepSetEmployeeAllow(s)) {
				Step step = new Step(s);
				stepList.add(step);
			}
		}
		if (stepList.size() == 0) {
			return;
		} else if (stepList.size() == 1) {
			work.setStep(stepList.get(0));
		}

		bnAddTaskEmployeeWork.setDisable(true);
		TaskEmployeeWorkEditDialog dlg = new TaskEmployeeWorkEditDialog(stage, work, stepList);
		dlg.showAndWait();
		if (!ButtonType.OK.equals(dlg.getResult())) {
			bnAddTaskEmployeeWork.setDisable(false);
		}
	}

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

	public void handleListSettingsTaskEmployeeWork(ActionEvent actionEvent) {
		ModelMetaData md = tblTaskEmployeeWorks.getMetaData();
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
			List<TaskEmployeeWork> taskEmployeeWorks = new ArrayList<>();
			for (TaskEmployeeWork taskEmployeeWork : tblTaskEmployeeWorks.getItems()) {
				taskEmployeeWorks.add(new TaskEmployeeWork(taskEmployeeWork));
			}
			tblTaskEmployeeWorks.init(md, this);
			tblTaskEmployeeWorks.getItems().addAll(taskEmployeeWorks);
			tblTaskEmployeeWorks.refresh();
			tblTaskEmployeeWorks.updateWidth(tblTaskEmployeeWorks.getWidth());
			tblTaskEmployeeWorks.setCursor(Cursor.DEFAULT);
			PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, "modelmetadata_save");
			req.makeRequest();
		} else {
			md.setListViewOnly(listViewOnly);
			md.setSelectable(selectable);
		}
	}

	/**
	 * The add dialog gets the task and the step range; after OK the button stays disabled until
	 * the next task load.
	 */
	public void handleAddDocOrderEntity(ActionEvent actionEvent) {
		bnAddDocOrderEntity.setDisable(true);
		TaskEntityAddDialog dlg = new TaskEntityAddDialog(stage, null, task, stepFrom, stepCount);
		dlg.showAndWait();
		if (!ButtonType.OK.equals(dlg.getResult())) {
			bnAddDocOrderEntity.setDisable(false);
		}
	}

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
			PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, "modelmetadata_save");
			req.makeRequest();
		} else {
			md.setListViewOnly(listViewOnly);
			md.setSelectable(selectable);
		}
	}

	/**
	 * Requests a printable product list of the task; the answer becomes a temporary PDF and is not
	 * counted in the latch.
	 */
	public void handlePrintProducts(ActionEvent actionEvent) {
		PrintTaskProductsRequest req = new PrintTaskProductsRequest(task.getId(), this, "print_task_products");
		req.makeRequest();
	}

	public void handleExportProducts(ActionEvent actionEvent) {
		File file = null;
		try {
			file = File.createTempFile("ProductsList", ".xlsx");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (file != null) {
			ExcelExporter.exportToExcel(file, tblTaskOrderItems.getModelTable());
			Desktop desktop = Desktop.getDesktop();
			try {
				desktop.open(file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Searchable panes get their own item list back after the re-init rather than copies of the
	 * rows.
	 */
	public void handleListSettingsProducts(ActionEvent actionEvent) {
		ModelMetaData md = tblTaskOrderItems.getModelTable().getMetaData();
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
			ObservableList<TaskOrderItem> list = tblTaskOrderItems.getItems();
			tblTaskOrderItems.init(md, this);
			tblTaskOrderItems.setItems(list);
			tblTaskOrderItems.refresh();
			tblTaskOrderItems.getModelTable().updateWidth(tblTaskOrderItems.getWidth());
			tblTaskOrderItems.getModelTable().setCursor(Cursor.DEFAULT);
			PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, "modelmetadata_save");
			req.makeRequest();
		} else {
			md.setListViewOnly(listViewOnly);
			md.setSelectable(selectable);
		}
	}

    public void handleExportPickListItemsAfterControl(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("PickListItemsAfterControl", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblPickListItemsAfterControl.getModelTable());
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleListSettingsPickListItemsAfterControl(ActionEvent actionEvent) {
        ModelMetaData md = tblPickListItemsAfterControl.getModelTable().getMetaData();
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
            ObservableList<PickListItemExpense> list = tblPickListItemsAfterControl.getItems();
            tblPickListItemsAfterControl.init(md, this);
            tblPickListItemsAfterControl.setItems(list);
            tblPickListItemsAfterControl.refresh();
            tblPickListItemsAfterControl.getModelTable().updateWidth(tblPickListItemsAfterControl.getWidth());
            tblPickListItemsAfterControl.getModelTable().setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, "modelmetadata_save");
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    public void handleExportControlListItems(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("ControlListItems", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblControlListItems.getModelTable());
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void handleListSettingsControlListItems(ActionEvent actionEvent) {
        ModelMetaData md = tblControlListItems.getModelTable().getMetaData();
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
            ObservableList<ControlListItem> list = tblControlListItems.getItems();
            tblControlListItems.init(md, this);
            tblControlListItems.setItems(list);
            tblControlListItems.refresh();
            tblControlListItems.getModelTable().updateWidth(tblControlListItems.getWidth());
            tblControlListItems.getModelTable().setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, "modelmetadata_save");
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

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
            ObservableList<PickListItemExpense> list = tblPickListItems.getItems();
            tblPickListItems.init(md, this);
            tblPickListItems.setItems(list);
            tblPickListItems.refresh();
            tblPickListItems.getModelTable().updateWidth(tblPickListItems.getWidth());
            tblPickListItems.getModelTable().setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, "modelmetadata_save");
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    public void handleExportPickListTareItems(ActionEvent actionEvent) {
        File file = null;
        try {
            file = File.createTempFile("PickListTareItems", ".xlsx");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (file != null) {
            ExcelExporter.exportToExcel(file, tblPickListTareItems);
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Tare rows are copied before the table is re-initialised and then added back.
     */
    public void handleListSettingsPickListTareItems(ActionEvent actionEvent) {
        ModelMetaData md = tblPickListTareItems.getMetaData();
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
            List<PickListTareItemExpense> tareItemExpenses = new ArrayList<>();
            for (PickListTareItemExpense listTareItemExpense : tblPickListTareItems.getItems()) {
                tareItemExpenses.add(new PickListTareItemExpense(listTareItemExpense));
            }
            tblPickListTareItems.init(md, this);
            tblPickListTareItems.getItems().addAll(tareItemExpenses);
            tblPickListTareItems.refresh();
            tblPickListTareItems.updateWidth(tblPickListTareItems.getWidth());
            tblPickListTareItems.setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, "modelmetadata_save");
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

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
            for (TaskTare taskTare : tblTare.getItems()) {
                taskTares.add(new TaskTare(taskTare));
            }
            tblTare.init(md, this);
            tblTare.getItems().addAll(taskTares);
            tblTare.refresh();
            tblTare.updateWidth(tblTare.getWidth());
            tblTare.setCursor(Cursor.DEFAULT);
            PostModelMetaDataRequest req = new PostModelMetaDataRequest(md, this, "modelmetadata_save");
            req.makeRequest();
        } else {
            md.setListViewOnly(listViewOnly);
            md.setSelectable(selectable);
        }
    }

    /**
     * Deletes a control list row after a confirmation; the counted answer redraws the control
     * totals.
     */
    private void removeControlListItem(Window window, ControlListItem controlListItem) {
        AlertDialog dlg = new AlertDialog(window, Alert.AlertType.CONFIRMATION, String.format(Translation.translate("confirm.delete"), controlListItem.getProductName()), ButtonType.YES, ButtonType.NO);
        dlg.showAndWait();

        if (!dlg.getResult().equals(ButtonType.YES)) {
            return; // Deletion not confirmed
        }

        DeleteControlListItemRequest req = new DeleteControlListItemRequest(controlListItem.getId(), this, "controllistitem_delete");
        addPendingRequests(1);
        req.makeRequest();
    }

    @Override
    public void setAllowEdition(boolean allow) {
    }

    /**
     * Tables call this on edit; only assignments and task entities have editors, so other rows are
     * ignored.
     */
    @Override
    public void editObject(Object object) {
        if (object == null) {
            return;
        }
        if (object instanceof Assignment) {
            editAssignment(stage, (Assignment) object);
        }
        if (object instanceof TaskEntity) {
            editTaskEntity(stage, (TaskEntity) object);
        }
    }

    /**
     * Routes delete requests from the tables by row type.
     */
    @Override
    public void removeObject(Object object) {
        if (object == null) {
            return;
        }
        if (object instanceof Assignment) {
            removeAssignment(stage, (Assignment) object);
        }
        if (object instanceof TaskEntity) {
            removeTaskEntity(stage, (TaskEntity) object);
        }
        if (object instanceof ControlListItem) {
            removeControlListItem(stage, (ControlListItem) object);
        }
    }

    /**
     * Sums ordered amounts by unit type, then task and order-wide amounts split by task quantity.
     * For example, a type-2 item weighing 12.5 and another item weighing 3 with quantity 4 show
     * 12.500, 3.000, 15.500 and 4.000. The %.3f format follows the default locale, so the
     * separator may be a comma.
     */
    private void viewWeight() {
        double weightProductWeight = 0.0;
        double otherProductWeight = 0.0;
        double quantity = 0.0;

        for (OrderItem item : docOrder.getItems()) {
            // Проверяем unitType продукта
            if (item.getProduct() != null && item.getProduct().getUnit() != null &&
                    item.getProduct().getUnit().getUnitType() == 2) {

                if (item.getWeight() != null) {
                    weightProductWeight += item.getWeight();
                }
            } else {
                if (item.getWeight() != null) {
                    otherProductWeight += item.getWeight();
                }
                if (item.getQuantity() != null) {
                    quantity += item.getQuantity();
                }
            }
        }

        tfWeightWeightProduct.setText(String.format("%.3f", weightProductWeight));
        tfWeightOtherProduct.setText(String.format("%.3f", otherProductWeight));
        tfWeight.setText(String.format("%.3f", weightProductWeight + otherProductWeight));
        tfQuantity.setText(String.format("%.3f", quantity));
        double taskWeightProductWeight = 0.0;
        double taskQuantityOtherProduct = 0.0;
        double taskWeight = 0.0;

        for (TaskOrderItem item : taskOrderItemList) {
            if (item.getTaskWeight() != null) {
                taskWeight += item.getTaskWeight();
            }

            // Task rows are split by task quantity rather than by unit: a null or zero quantity
            // counts the row's weight as weight product.
            if (item.getTaskQuantity() == null || item.getTaskQuantity() == 0) {
                if (item.getTaskWeight() != null) {
                    taskWeightProductWeight += item.getTaskWeight();
                }
            } else {
                taskQuantityOtherProduct += item.getTaskQuantity();
            }
        }

        tfTaskWeightWeightProduct.setText(String.format("%.3f", taskWeightProductWeight));
        tfTaskQuantityOtherProduct.setText(String.format("%.3f", taskQuantityOtherProduct));
        tfTaskWeight.setText(String.format("%.3f", taskWeight));

        double orderWeightProductWeight = 0.0;
        double orderQuantityOtherProduct = 0.0;
        double orderWeight = 0.0;

        for (TaskOrderItem item : orderTaskOrderItemList) {
            if (item.getTaskWeight() != null) {
                orderWeight += item.getTaskWeight();
            }

            if (item.getTaskQuantity() == null || item.getTaskQuantity() == 0) {
                if (item.getTaskWeight() != null) {
                    orderWeightProductWeight += item.getTaskWeight();
                }
            } else {
                orderQuantityOtherProduct += item.getTaskQuantity();
            }
        }

        tfOrderWeightWeightProduct.setText(String.format("%.3f", orderWeightProductWeight));
        tfOrderQuantityOtherProduct.setText(String.format("%.3f", orderQuantityOtherProduct));
        tfOrderWeight.setText(String.format("%.3f", orderWeight));
    }

    /**
     * Sums only the rows shown, which are those of the chosen area, so switching area changes the
     * totals.
     */
    private void viewGatheringWeight() {
        double weightProductWeight = 0.0;
        double quantityOtherProduct = 0.0;
        double totalWeight = 0.0;

        for (PickListItemExpense item : tblPickListItems.getItems()) {
            if (item.getFinishWeight() != null) {
                totalWeight += item.getFinishWeight();
            }

            if (item.getProduct().getUnit().getUnitType() != 2) {
                if (item.getFinishQuantity() != null) {
                    quantityOtherProduct += item.getFinishQuantity();
                }
            } else {
                if (item.getFinishWeight() != null) {
                    weightProductWeight += item.getFinishWeight();
                }
            }
        }

        tfWeightProduct.setText(String.format("%.3f", weightProductWeight));
        tfQuantityOtherProduct.setText(String.format("%.3f", quantityOtherProduct));
        tfTotalWeight.setText(String.format("%.3f", totalWeight));
    }

    /**
     * Sums every after-control row, using the product unit to split weight from quantity.
     */
    private void viewGatheringAfterControlWeight() {
        double weightProductWeight = 0.0;
        double quantityOtherProduct = 0.0;
        double totalWeight = 0.0;

        for (PickListItemExpense item : tblPickListItemsAfterControl.getItems()) {
            if (item.getFinishWeight() != null) {
                totalWeight += item.getFinishWeight();
            }

            if (item.getProduct().getUnit().getUnitType() != 2) {
                if (item.getFinishQuantity() != null) {
                    quantityOtherProduct += item.getFinishQuantity();
                }
            } else {
                if (item.getFinishWeight() != null) {
                    weightProductWeight += item.getFinishWeight();
                }
            }
        }

        tfWeightProductAfterControl.setText(String.format("%.3f", weightProductWeight));
        tfQuantityOtherProductAfterControl.setText(String.format("%.3f", quantityOtherProduct));
        tfTotalWeightAfterControl.setText(String.format("%.3f", totalWeight));
    }

    /**
     * Sums the control rows, then refreshes the start total weight of the chosen entity when both
     * it and the entity list are loaded.
     */
    private void viewControlWeight() {
        double weightProductWeight = 0.0;
        double quantityOtherProduct = 0.0;
        double totalWeight = 0.0;

        for (ControlListItem item : controlList.getItems()) {
            if (item.getFinishWeight() != null) {
                totalWeight += item.getFinishWeight();
            }

            if (item.getFinishProduct().getUnit().getUnitType() != 2) {
                if (item.getFinishQuantity() != null) {
                    quantityOtherProduct += item.getFinishQuantity();
                }
            } else {
                if (item.getFinishWeight() != null) {
                    weightProductWeight += item.getFinishWeight();
                }
            }
        }

        tfWeightProductControl.setText(String.format("%.3f", weightProductWeight));
        tfQuantityOtherProductControl.setText(String.format("%.3f", quantityOtherProduct));
        tfTotalWeightControl.setText(String.format("%.3f", totalWeight));

        if (currentEntityControl == null || taskEntityList == null) {
            return;
        }
        for (TaskEntity taskEntity : taskEntityList) {
            if (taskEntity.getEntity().getId().equals(currentEntityControl.getId())) {
                tfStartTotalWeight.setText(taskEntity.getEntityWeight() != null ? String.format("%.3f", taskEntity.getEntityWeight()) : "");
                break;
            }
        }
    }

    // Returns true while the gathered total does not exceed the ordered amount (weight for weighed products)
    private boolean checkPickListTotalQuantity(UUID itemId) {
        // The row being saved already holds its new value, because the caller writes it before
        // checking. For example, ordered 10 with rows of 6 and 4 gives 10, which passes as equal
        // within DoubleFormat.e, while 6 and 5 give 11 and fail.
        double itemQuantity = 0;
        double pickListTotalQuantity = 0;

        OrderItem item = null;

        for (OrderItem oi : docOrder.getItems()) {
            if (oi.getId().equals(itemId)) {
                item = oi;
                break;
            }
        }

        if (item.getProduct().getUnit().getUnitType() == 2) {
            itemQuantity = item.getWeight();
        } else {
            itemQuantity = item.getQuantity();
        }

        for (PickListItemExpense pickListItemExpense : pickListItemExpenseList) {
            if (pickListItemExpense.getOrderItem().getId().equals(itemId)) {
                if (item.getProduct().getUnit().getUnitType() == 2) {
                    if (pickListItemExpense.getFinishWeight() != null) {
                        pickListTotalQuantity += pickListItemExpense.getFinishWeight();
                    }
                } else {
                    if (pickListItemExpense.getFinishQuantity() != null) {
                        pickListTotalQuantity += pickListItemExpense.getFinishQuantity();
                    }
                }
            }
        }

        if (pickListTotalQuantity < itemQuantity || Math.abs(pickListTotalQuantity - itemQuantity) < DoubleFormat.e) {
            return true;
        }

        return false;
    }

    /**
     * Compares whole tare counts against the ordered tare quantity, allowing equality; an id not
     * found in the order leaves the limit at 0.
     */
    private boolean checkPickListTareTotalQuantity(UUID tareId) {
        double tareQuantity = 0;
        double pickListTareTotalQuantity = 0;

        OrderTare tare = null;

        for (OrderTare oi : docOrder.getTare()) {
            if (oi.getId().equals(tareId)) {
                tare = oi;
                tareQuantity = tare.getQuantity().intValue();
                break;
            }
        }

        for (PickListTareItemExpense pickListItemExpense : pickListTareItemExpenseList) {
            if (pickListItemExpense.getOrderTare().getId().equals(tareId)) {
                if (pickListItemExpense.getFinishQuantity() != null) {
                    pickListTareTotalQuantity += pickListItemExpense.getFinishQuantity().intValue();
                }
            }
        }

        if (pickListTareTotalQuantity <= tareQuantity) {
            return true;
        }

        return false;
    }

    /**
     * Returns the first assignment with a pick list containing the item id, after the optional
     * step type and assignment type filters; assignments without a pick list are skipped.
     */
    private Assignment getAssignmentByPickListItem(UUID pickListItemId, StepType stepType, AssignmentType at) {
        for (Assignment a : task.getAssignments()) {
            if (a.getPickList() == null) {
                continue;
            }
            if (stepType != null) {
                if (!a.getStep().getStepType().equals(stepType)) {
                    continue;
                }
            }
            if (at != null) {
                if (!a.getType().equals(at)) {
                    continue;
                }
            }
            for (PickListItem pickListItem : a.getPickList().getItems()) {
                if (pickListItem.getId().equals(pickListItemId)) {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * Blocks saving for an inactive product or a blocked place, reads the value from the spinner
     * matching the unit, and writes it before the total check so the check includes it, rolling it
     * back on failure. The check is skipped for dynamic-weight products or when the warehouse
     * allows shipping more. The row is then bound to its assignment, posted, and the selection
     * moves on.
     */
    public void handlePickListItemSave() {
        if (currentPickListItem == null) {
            return;
        }

        if (!currentPickListItem.getProduct().isActiveBoolean()) {
            String msg = String.format(Translation.translate("error.gathering.productblocked"),
                    currentPickListItem.getProduct().toString());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }

        if (currentPickListItem.getPlace().isBlockedOut() || currentPickListItem.getPlace().isBlockedInventory()) {
            String msg = String.format(Translation.translate("error.gathering.placeblocked"),
                    currentPickListItem.getPlace().toString());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }

        Double finishValue = null;

        if (currentPickListItem.getProductUnit().getUnitType() == 2
                || currentPickListItem.getProductUnit().getUnitType() == 3) {
            if (spQuantity.getValue() == null) {
                String msg = String.format(Translation.translate("error.notempty"),
                        Translation.translate("picklistitem.gathering.finishquantity"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                        ButtonType.OK);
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
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                        ButtonType.OK);
                alert.showAndWait();
                spIntQuantity.requestFocus();
                spIntQuantity.getEditor().end();
                return;
            }
            // Whole quantities are stored as doubles, so 7 becomes 7.0.
            finishValue = spIntQuantity.getValue() * 1d;
        }

        Double oldFinishQuantity = currentPickListItem.getFinishQuantity();
        Double oldFinishWeight = currentPickListItem.getFinishWeight();

        if (currentPickListItem.getProductUnit().getUnitType() == 2) {
            currentPickListItem.setFinishWeight(finishValue);
        } else {
            currentPickListItem.setFinishQuantity(finishValue);
        }

        if (!((currentPickListItem.getProduct().getWithDynamicWeight() != null && currentPickListItem.getProduct().getWithDynamicWeight())
                || task.getInvoice().getDocOrder().getWarehouse().isAllowMoreShipped()
                || checkPickListTotalQuantity(currentPickListItem.getOrderItem().getId()))) {
            currentPickListItem.setFinishQuantity(oldFinishQuantity);
            currentPickListItem.setFinishWeight(oldFinishWeight);
            String msg = String.format(Translation.translate("error.gathering.notallowmoreproduct"),
                    currentPickListItem.getProduct().toString());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }

        Assignment a = null;

        // Without an entity choice the assignment is found through the row's own pick list; with
        // one, through the chosen entity.
        if (cbEntity.getValue() == null) {
            a = getAssignmentByPickListItem(currentPickListItem.getId(), StepType.CONFIGURATION, AssignmentType.GATHERING);
        } else {
            a = getAssignmentByEntity(cbEntity.getValue(), StepType.CONFIGURATION, AssignmentType.GATHERING);
        }

        currentPickListItem.setPickList(a.getPickList());
        currentPickListItem.setAssignment(a);
        currentPickListItem.setEmployee(a.getEmployee());
        currentPickListItem.setFinishDate(a.getFinishDate());

        // In weighing mode a row whose assignment has no employee is credited to the current
        // employee.
        if (isProductWeighing && currentPickListItem.getEmployee() == null) {
            currentPickListItem.setEmployee(currEmployee);
        }

        tblPickListItems.refresh();

        bnPickListItemSave.setDisable(true);

        PostPickListItemRequest req = new PostPickListItemRequest(currentPickListItem, this, "picklistitem_save");
        // one more request is pending
        addPendingRequests(1);
        req.makeRequest();

        // Moves to the next row first and then remembers it as the fallback, so the reload after
        // this save reselects it.
        selectNextPickListItemById(currentPickListItem.getId());

        changedPickListItem = (PickListItem) tblPickListItems.getModelTable().getSelectionModel().getSelectedItem();
    }

    /**
     * Checks only the place, requires both spinners, then checks the tare count against the order
     * and rolls back on failure. The assignment always comes from the entity choice.
     */
    public void handlePickListTareItemSave() {

        if (currentPickListTareItem == null) {
            return;
        }

        if (currentPickListTareItem.getPlace().isBlockedOut() || currentPickListTareItem.getPlace().isBlockedInventory()) {
            String msg = String.format(Translation.translate("error.gathering.placeblocked"),
                    currentPickListTareItem.getPlace().toString());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }

        if (spIntTareQuantity.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("picklisttareitem.gathering.finishquantity"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            spIntTareQuantity.requestFocus();
            spIntTareQuantity.getEditor().end();
            return;
        }

        if (spTareWeight.getValue() == null) {
            String msg = String.format(Translation.translate("error.notempty"),
                    Translation.translate("picklisttareitem.gathering.finishweight"));
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            spTareWeight.requestFocus();
            spTareWeight.getEditor().end();
            return;
        }

        Integer oldFinishQuantity = currentPickListTareItem.getFinishQuantity();
        Double oldFinishWeight = currentPickListTareItem.getFinishWeight();

        currentPickListTareItem.setFinishQuantity(spIntTareQuantity.getValue());
        currentPickListTareItem.setFinishWeight(spTareWeight.getValue());

        if (!checkPickListTareTotalQuantity(currentPickListTareItem.getOrderTare().getId())) {
            currentPickListTareItem.setFinishQuantity(oldFinishQuantity);
            currentPickListTareItem.setFinishWeight(oldFinishWeight);
            String msg = String.format(Translation.translate("error.gathering.notallowmoretare"),
                    currentPickListItem.getProduct().toString());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }

        Assignment a = getAssignmentByEntity(cbTareEntity.getValue(), StepType.CONFIGURATION, AssignmentType.GATHERING_TARE);

        currentPickListTareItem.setPickList(a.getPickListTare());
        currentPickListTareItem.setAssignment(a);
        currentPickListTareItem.setEmployee(a.getEmployee());
        currentPickListTareItem.setFinishDate(a.getFinishDate());

        tblPickListTareItems.refresh();

        bnPickListTareItemSave.setDisable(true);

        PostPickListTareItemRequest req = new PostPickListTareItemRequest(currentPickListTareItem, this, "picklisttareitem_save");
        addPendingRequests(1);
        req.makeRequest();

        selectNextPickListTareItemById(currentPickListTareItem.getId());

        changedPickListTareItem = (PickListTareItem) tblPickListTareItems.getSelectionModel().getSelectedItem();
    }

    // Starts from the controlled (or ordered) quantity and adds what was gathered after control
    private boolean checkPickListAfterControlTotalQuantity(UUID itemId) {
        // For example, product quantity 10, controlled quantity 8 and after-control rows of 2 give
        // 10, which passes; rows of 3 give 11 and fail. Without a controlled quantity the ordered
        // quantity is the starting point.
        double itemQuantity = 0;

        TaskOrderItem item = null;

        for (TaskOrderItem oi : orderTaskOrderItemList) {
            if (oi.getOrderItem() != null && oi.getOrderItem().getId().equals(itemId)) {
                item = oi;
                break;
            }
        }

        itemQuantity = item.getProductQuantity();

        Double pickListTotalQuantity = item.getControlProductQuantity();

        if (pickListTotalQuantity == null) {
            pickListTotalQuantity = item.getOrderProductQuantity();
        }

        for (PickListItemExpense pickListItemExpense : pickListItemExpenseAfterControlList) {
            if (pickListItemExpense.getOrderItem().getId().equals(itemId)) {
                if (item.getProduct().getUnit().getUnitType() == 2) {
                    if (pickListItemExpense.getFinishWeight() != null) {
                        pickListTotalQuantity += pickListItemExpense.getFinishWeight();
                    }
                } else {
                    if (pickListItemExpense.getFinishQuantity() != null) {
                        pickListTotalQuantity += pickListItemExpense.getFinishQuantity();
                    }
                }
            }
        }

        if (pickListTotalQuantity < itemQuantity || Math.abs(pickListTotalQuantity - itemQuantity) < DoubleFormat.e) {
            return true;
        }

        return false;
    }

    /**
     * Same flow as the gathering save, but the total check uses controlled quantities and the
     * assignment is a CONTROL-step gathering one.
     */
    public void handlePickListItemAfterControlSave() {
        if (currentPickListItemAfterControl == null) {
            return;
        }

        if (!currentPickListItemAfterControl.getProduct().isActiveBoolean()) {
            String msg = String.format(Translation.translate("error.gathering.productblocked"),
                    currentPickListItemAfterControl.getProduct().toString());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }

        if (currentPickListItemAfterControl.getPlace().isBlockedOut() || currentPickListItemAfterControl.getPlace().isBlockedInventory()) {
            String msg = String.format(Translation.translate("error.gathering.placeblocked"),
                    currentPickListItemAfterControl.getPlace().toString());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }

        Double finishValue = null;

        if (currentPickListItemAfterControl.getProductUnit().getUnitType() == 2
                || currentPickListItemAfterControl.getProductUnit().getUnitType() == 3) {
            if (spQuantityAfterControl.getValue() == null) {
                String msg = String.format(Translation.translate("error.notempty"),
                        Translation.translate("picklistitem.gathering.finishquantity"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                        ButtonType.OK);
                alert.showAndWait();
                spQuantityAfterControl.requestFocus();
                spQuantityAfterControl.getEditor().end();
                return;
            }
            finishValue = spQuantityAfterControl.getValue();
        } else {
            if (spIntQuantityAfterControl.getValue() == null) {
                String msg = String.format(Translation.translate("error.notempty"),
                        Translation.translate("picklistitem.gathering.finishquantity"));
                AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                        ButtonType.OK);
                alert.showAndWait();
                spIntQuantityAfterControl.requestFocus();
                spIntQuantityAfterControl.getEditor().end();
                return;
            }
            finishValue = spIntQuantityAfterControl.getValue() * 1d;
        }

        Double oldFinishQuantity = currentPickListItemAfterControl.getFinishQuantity();
        Double oldFinishWeight = currentPickListItemAfterControl.getFinishWeight();

        if (currentPickListItemAfterControl.getProductUnit().getUnitType() == 2) {
            currentPickListItemAfterControl.setFinishWeight(finishValue);
        } else {
            currentPickListItemAfterControl.setFinishQuantity(finishValue);
        }

        if (!((currentPickListItemAfterControl.getProduct().getWithDynamicWeight() != null && currentPickListItemAfterControl.getProduct().getWithDynamicWeight())
                || task.getInvoice().getDocOrder().getWarehouse().isAllowMoreShipped()
                || checkPickListAfterControlTotalQuantity(currentPickListItemAfterControl.getOrderItem().getId()))) {
            currentPickListItemAfterControl.setFinishQuantity(oldFinishQuantity);
            currentPickListItemAfterControl.setFinishWeight(oldFinishWeight);
            String msg = String.format(Translation.translate("error.gathering.notallowmoreproduct"),
                    currentPickListItemAfterControl.getProduct().toString());
            AlertDialog alert = new AlertDialog(stage, Alert.AlertType.ERROR, msg,
                    ButtonType.OK);
            alert.showAndWait();
            return;
        }

        Assignment a = null;

        if (cbEntityAfterControl.getValue() == null) {
            a = getAssignmentByPickListItem(currentPickListItemAfterControl.getId(), StepType.CONTROL, AssignmentType.GATHERING);
        } else {
            a = getAssignmentByEntity(cbEntityAfterControl.getValue(), StepType.CONTROL, AssignmentType.GATHERING);
        }

        currentPickListItemAfterControl.setPickList(a.getPickList());
        currentPickListItemAfterControl.setAssignment(a);
        currentPickListItemAfterControl.setEmployee(a.getEmployee());
        currentPickListItemAfterControl.setFinishDate(a.getFinishDate());

        tblPickListItemsAfterControl.refresh();

        bnPickListItemAfterControlSave.setDisable(true);

        PostPickListItemRequest req = new PostPickListItemRequest(currentPickListItemAfterControl, this, "picklistitem_save");
        addPendingRequests(1);
        req.makeRequest();

        selectNextPickListItemAfterControlById(currentPickListItemAfterControl.getId());

        changedPickListItemAfterControl = (PickListItem) tblPickListItemsAfterControl.getModelTable().getSelectionModel().getSelectedItem();
    }

    /**
     * Saves the typed control value without a total check. The spinner is chosen by the finish
     * product's unit, while getProductUnit decides whether the value goes into the weight or the
     * quantity. Afterwards it posts and moves to the next row.
     */
    public void handleControlListItemSave() {
        if (this.currentControlListItem == null) {
            return;
        }

        Double finishValue = null;
        // unit types 2 and 3 take fractional quantities, the rest whole numbers
        if (this.currentControlListItem.getFinishProduct().getUnit().getUnitType() == 2
                || this.currentControlListItem.getFinishProduct().getUnit().getUnitType() == 3) {
            if (this.spQuantityControl.getValue() == null) {
                String msg = String.format(
                        Translation.translate("error.notempty"), Translation.translate("picklistitem.control.quantity")
                );
                AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg,
                        ButtonType.OK);
                alert.showAndWait();
                this.spQuantityControl.requestFocus();
                this.spQuantityControl.getEditor().end();
                return;
            }
            finishValue = this.spQuantityControl.getValue();
        } else {
            if (this.spIntQuantityControl.getValue() == null) {
                String msg = String.format(
                        Translation.translate("error.notempty"), Translation.translate("picklistitem.control.quantity")
                );
                AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, msg,
                        ButtonType.OK);
                alert.showAndWait();
                this.spIntQuantityControl.requestFocus();
                this.spIntQuantityControl.getEditor().end();
                return;
            }
            finishValue = (double) this.spIntQuantityControl.getValue().intValue();
        }
        if (this.currentControlListItem.getProductUnit().getUnitType() == 2) {
            this.currentControlListItem.setFinishWeight(finishValue);
        } else {
            this.currentControlListItem.setFinishQuantity(finishValue);
        }

        this.tblControlListItems.refresh();

        this.bnControlListItemSave.setDisable(true);

        PostControlListItemFinishQuantityRequest req = new PostControlListItemFinishQuantityRequest(
                this.currentControlListItem, this, "controllistitem_finishquantity_save"
        );
        addPendingRequests(1);
        req.makeRequest();

        selectNextControlListItemById(this.currentControlListItem.getId());

        this.changedControlListItem = this.tblControlListItems.getModelTable().getSelectionModel().getSelectedItem();
    }

    /**
     * Builds a new row for the chosen entity's control assignment, carrying only the id of the
     * current control list. On OK it becomes current and the fallback and is posted; it appears in
     * the table only after the list reloads.
     */
    public void handleControlListItemAdd() {
        Assignment assignment = getAssignmentByEntity(
                this.cbEntityControl.getValue(), StepType.CONTROL, AssignmentType.CONTROL
        );
        if (assignment == null) {
            return;
        }

        ControlList list = new ControlList();
        list.setId(this.controlList.getId());

        ControlListItem item = new ControlListItem();
        item.setId(UUID.randomUUID());
        item.setControlList(list);
        item.setStartEntity(assignment.getStartEntity());
        item.setFinishEntity(assignment.getFinishEntity());
        item.setFullEntity(false);
        item.setPlace(assignment.getFinishPlace());

        ControlListItemExpenseEditDialog dlg = new ControlListItemExpenseEditDialog(
                this.stage, item, assignment, false, false
        );
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            this.currentControlListItem = dlg.getItem();
            this.changedControlListItem = this.currentControlListItem;

            this.bnControlListItemAdd.setDisable(true);
            PostControlListItemRequest req = new PostControlListItemRequest(
                    this.currentControlListItem, this, "controllistitem_save"
            );
            addPendingRequests(1);
            req.makeRequest();
        }
    }

    /**
     * Records a defect for the current row. It reuses another row of the same start entity and
     * finish product that already has a finish quality and matches batch, series and dates: all of
     * them exactly for ordinary rows, or only the ones the current row has set for detail-parent
     * rows, so a blank batch there matches any. Otherwise it builds a new row with these values
     * copied.
     */
    public void handleControlListItemDefect() {
        if (this.currentControlListItem == null) {
            return;
        }

        Assignment assignment = getAssignmentByEntity(
                this.cbEntityControl.getValue(), StepType.CONTROL, AssignmentType.CONTROL
        );
        if (assignment == null) {
            return;
        }

        ControlListItem item = null;
        for (ControlListItem controlListItem : controlList.getItems()) {
            if (!controlListItem.getId().equals(this.currentControlListItem.getId()) &&
                    controlListItem.getStartEntity().getId().equals(assignment.getStartEntity().getId()) &&
                    controlListItem.getFinishQuality() != null && controlListItem.getFinishProduct().getId().equals(this.currentControlListItem.getFinishProduct().getId()) &&
                    (
                        !this.currentControlListItem.isPickListItemDetailParent() &&
                            (
                                (StringUtils.isBlank(this.currentControlListItem.getFinishBatch()) && StringUtils.isBlank(controlListItem.getFinishBatch())) ||
                                        Objects.equals(this.currentControlListItem.getFinishBatch(), controlListItem.getFinishBatch())
                            ) &&
                            Objects.equals(this.currentControlListItem.getFinishSeries(), controlListItem.getFinishSeries()) &&
                            Objects.equals(this.currentControlListItem.getFinishManufactureDate(), controlListItem.getFinishManufactureDate()) &&
                            Objects.equals(this.currentControlListItem.getFinishExpirationDate(), controlListItem.getFinishExpirationDate())
                        ||
                        this.currentControlListItem.isPickListItemDetailParent() &&
                            (
                                StringUtils.isBlank(this.currentControlListItem.getFinishBatch()) ||
                                    !StringUtils.isBlank(this.currentControlListItem.getFinishBatch()) &&
                                        Objects.equals(this.currentControlListItem.getFinishBatch(), controlListItem.getFinishBatch())
                            ) &&
                            (
                                this.currentControlListItem.getFinishSeries() == null ||
                                (
                                    this.currentControlListItem.getFinishSeries() != null &&
                                    controlListItem.getFinishSeries() != null &&
                                    Objects.equals(controlListItem.getFinishSeries().getId(), this.currentControlListItem.getFinishSeries().getId())
                                )
                            ) &&
                            (
                                this.currentControlListItem.getFinishExpirationDate() == null ||
                                (
                                    this.currentControlListItem.getFinishExpirationDate() != null &&
                                    controlListItem.getFinishExpirationDate() != null &&
                                    Objects.equals(controlListItem.getFinishExpirationDate(), this.currentControlListItem.getFinishExpirationDate())
                                )
                            ) &&
                            (
                                this.currentControlListItem.getFinishManufactureDate() == null ||
                                (
                                    this.currentControlListItem.getFinishManufactureDate() != null &&
                                            controlListItem.getFinishManufactureDate() != null &&
                                    Objects.equals(controlListItem.getFinishManufactureDate(), this.currentControlListItem.getFinishManufactureDate())
                                )
                            )
                    )
            ) {
                item = controlListItem;
                break;
            }
        }
        boolean newObject = item == null;
        if (item == null) {
            ControlList list = new ControlList();
            list.setId(this.controlList.getId());

            item = new ControlListItem();
            item.setId(UUID.randomUUID());
            item.setControlList(list);
            item.setStartEntity(assignment.getStartEntity());
            item.setFinishEntity(assignment.getFinishEntity());
            item.setFullEntity(false);
            item.setPlace(assignment.getFinishPlace());

            item.setFinishProduct(this.currentControlListItem.getFinishProduct());
            item.setFinishBatch(this.currentControlListItem.getFinishBatch());
            item.setFinishSeries(this.currentControlListItem.getFinishSeries());
            item.setFinishManufactureDate(this.currentControlListItem.getFinishManufactureDate());
            item.setFinishExpirationDate(this.currentControlListItem.getFinishExpirationDate());
        }

        ControlListItemExpenseEditDialog dlg = new ControlListItemExpenseEditDialog(
                this.stage, item, assignment, true, this.currentControlListItem.isPickListItemDetailParent()
        );
        dlg.showAndWait();
        if (dlg.getResult() == ButtonType.OK) {
            this.currentControlListItem = dlg.getItem();
            this.changedControlListItem = this.currentControlListItem;

            // An existing row is replaced in the control list. A new one is added to both the
            // control list and the table, because the table holds its own copy of the list.
            if (!newObject) {
                for (int i = 0; i < this.controlList.getItems().size(); i++) {
                    ControlListItem controlListItem = this.controlList.getItems().get(i);
                    if (controlListItem.getId().equals(this.currentControlListItem.getId())) {
                        this.controlList.getItems().set(i, this.currentControlListItem);
                        break;
                    }
                }
            } else {
                this.controlList.getItems().add(this.currentControlListItem);
                this.tblControlListItems.getItems().add(this.currentControlListItem);
            }

            this.tblControlListItems.refresh();
            this.tblControlListItems.getModelTable().setCursor(Cursor.DEFAULT);

            this.bnControlListItemDefect.setDisable(true);

            PostControlListItemRequest req = new PostControlListItemRequest(
                    this.currentControlListItem, this, "controllistitem_save"
            );
            addPendingRequests(1);
            req.makeRequest();
        }
    }

    /**
     * Reloads the entity list with the article and name filters; an empty order falls back to the
     * table's sort. The answer arrives under the entity list key.
     */
    private void getList(List<String> order) {
        if (order == null || order.size() == 0) {
            order = tblDocOrderEntities.getSort();
        }

        FilteredTableRequest params = new FilteredTableRequest();
        Map<String, Object> filterMap = params.getFilterMap();
        if (! tfProductArticleNumber.getText().isBlank()) {
            filterMap.put("article_number", tfProductArticleNumber.getText());
        }
        if (! tfProductName.getText().isBlank()) {
            filterMap.put("product_name", tfProductName.getText());
        }
        params.setFilterMap(filterMap);
        params.setOrder(order);
        PostTaskEntityForInvoiceListRequest req = new PostTaskEntityForInvoiceListRequest(
                params, this.invoice.getId(), this, "task_entity_invoice"
        );
        req.makeRequest();
    }

    /**
     * Numbers assignments from 1 in the task's order.
     */
    private void setAssignmentRowNum(List<Assignment> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setRowNum(i + 1);
        }
    }

    /**
     * Works only for type-2 rows. Readings below DoubleFormat.e are ignored; a reading above the
     * spinner's max shows an alert but is still written to the spinner, and the row is then saved
     * at once.
     */
    public void handleGetWeight() {
        if (this.currentPickListItem != null && this.currentPickListItem.getProduct().getUnit().getUnitType() == 2) {
            double weight = WeightScales.getInstance().getWeight();
            logger.debug("TaskEditController weight=" + weight);
            if (weight < DoubleFormat.e) {
                return;
            }
            SpinnerValueFactory.DoubleSpinnerValueFactory valueFactory = (SpinnerValueFactory.DoubleSpinnerValueFactory) this.spQuantity.getValueFactory();
            if (weight > valueFactory.getMax()) {
                AlertDialog alert = new AlertDialog(this.stage, Alert.AlertType.ERROR, Translation.translate("error.product.quantity.permissible"),
                        ButtonType.OK);
                alert.showAndWait();
            }
            this.spQuantity.getValueFactory().setValue(weight);
            this.handlePickListItemSave();
        }
    }

    /**
     * Sends the spinner's weight as text to the print server; a zero weight sends nothing, and the
     * request is not counted.
     */
    public void handlePrintWeight() {
        double weight = this.spQuantity.getValue();
        if (weight == 0.0d) {
            return;
        }
        PrintWeightRequest req = new PrintWeightRequest(String.valueOf(weight), this, "print_weight");
        req.makeRequest();
    }

    /**
     * Searches with the current filters and the table's sort.
     */
    public void handleDocOrderEntitySearchButton(ActionEvent actionEvent) {
        getList(tblDocOrderEntities.getSort());
    }

    /**
     * Empties both filters and reloads the unfiltered list in the table's sort.
     */
    public void handleDocOrderEntityClearFilter(ActionEvent actionEvent) {
        this.tfProductArticleNumber.setText("");
        this.tfProductName.setText("");
        getList(tblDocOrderEntities.getSort());
    }
}
