package com.ralderia.wms.wmsclient.controller;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.ControlList;
import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.ListEqualsUtils;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.PickListItemExpense;
import com.ralderia.wms.common.model.PickListTareItem;
import com.ralderia.wms.common.model.PickListTareItemExpense;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskEmployeeWork;
import com.ralderia.wms.common.model.TaskEntity;
import com.ralderia.wms.common.model.TaskOrderItem;
import com.ralderia.wms.common.model.TaskTare;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.GetDocOrderRequest;
import com.ralderia.wms.wmsclient.scene.widgets.DatePickerExt;
import com.ralderia.wms.wmsclient.scene.widgets.DoubleSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.IntegerSpinner;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;
import com.ralderia.wms.wmsclient.stage.AbstractEditDialog;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edit controller for a task dialog. It is typed on Object both as network callback and as table
 * controller, so responses and table rows of the several model types all arrive through the same
 * generic methods.
 */
public class TaskEditController implements EditController, NetworkCallback<Object>, ModelTableController<Object> {

    /**
     * Request keys. Each string is passed with a request to tag it, as REQ_GET_DOCORDER is in
     * refreshContent. Keep the values distinct so the tag alone tells one kind of request from
     * another.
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

    @FXML
    private Label lOrderEntityWeight;

    @FXML
    private Label lOrderTareWeight;

    @FXML
    private TextField tfTaskEntityWeight;

    @FXML
    private TextField tfOrderEntityWeight;

    @FXML
    private TextField tfTaskTareWeight;

    @FXML
    private TextField tfOrderTareWeight;

    @FXML
    private TextField tfWeightWeightProduct;

    @FXML
    private TextField tfWeightOtherProduct;

    @FXML
    private TextField tfWeight;

    @FXML
    private TextField tfQuantity;

    @FXML
    private TextField tfTaskWeightWeightProduct;

    @FXML
    private TextField tfTaskQuantityOtherProduct;

    @FXML
    private TextField tfOrderWeightWeightProduct;

    @FXML
    private TextField tfOrderQuantityOtherProduct;

    @FXML
    private TextField tfTaskWeight;

    @FXML
    private TextField tfOrderWeight;

    @FXML
    private Label lTaskWeightWeightProduct;

    @FXML
    private Label lTaskWeightOtherProduct;

    @FXML
    private Label lOrderWeightWeightProduct;

    @FXML
    private Label lOrderWeightOtherProduct;

    @FXML
    private TextField tfWeightProduct;

    @FXML
    private TextField tfQuantityOtherProduct;

    @FXML
    private TextField tfTotalWeight;

    @FXML
    private TextField tfWeightProductAfterControl;

    @FXML
    private TextField tfQuantityOtherProductAfterControl;

    @FXML
    private TextField tfTotalWeightAfterControl;

    @FXML
    private TextField tfWeightProductControl;

    @FXML
    private TextField tfQuantityOtherProductControl;

    @FXML
    private TextField tfTotalWeightControl;

    @FXML
    private GridPane controlListEditGrid;

    @FXML
    private GridPane pickListEditGrid;

    @FXML
    private GridPane pickListEditGridAfterControl;

    @FXML
    private GridPane pickListTareEditGrid;

    // Назначения на задание
    @FXML
    private Button bnAddAssignment;

    @FXML
    private Button bnExportAssignment;

    @FXML
    private Button bnListSettingsAssignment;
    // Исполнители по заданию
    @FXML
    private Button bnAddTaskEmployeeWork;

    @FXML
    private Button bnExportTaskEmployeeWork;
    // Адреса приемки
    @FXML
    private Button bnAddDocOrderEntity;

    @FXML
    private TextField tfProductArticleNumber;

    @FXML
    private TextField tfProductName;

    @FXML
    private Button bnExportDocOrderEntity;

    // Формирование счета
    @FXML
    private Button bnCloseInvoice;

    @FXML
    private Button bnCloseDocOrder;

    @FXML
    private Button bnFinishGathering;

    @FXML
    private Button bnFinishGatheringAfterControl;

    @FXML
    private Button bnFinishLoading;

    @FXML
    private Button bnFinishControlWithoutCorrection;

    @FXML
    private Button bnFinishControlWithCorrection;

    @FXML
    private Button bnWeight;

    @FXML
    private Button bnPrintWeight;


    /// fase комплектации
    @FXML
    private TextField tfProductArticuleNumber;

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
    private TextField tfStartQuantity;

    @FXML
    private DoubleSpinner spQuantity;

    @FXML
    private IntegerSpinner spIntQuantity;

    @FXML
    private ComboBox<Entity> cbEntity;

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

    @FXML
    private IntegerSpinner spIntTareQuantity;

    @FXML
    private DoubleSpinner spTareWeight;

    @FXML
    private ComboBox<Entity> cbTareEntity;

    @FXML
    private Button bnPickListTareItemSave;
    //// fase после контроля
    @FXML
    private TextField tfProductArticuleNumberAfterControl;

    @FXML
    private TextField tfProductAfterControl;

    @FXML
    private TextField tfBatchAfterControl;

    @FXML
    private DatePickerExt dpManufactureDateAfterControl;

    @FXML
    private DatePickerExt dpExpirationDateAfterControl;

    @FXML
    private TextField ftQualityAfterControl;

    @FXML
    private TextField tfAreaAfterControl;

    @FXML
    private TextField ftPlaceAfterControl;

    @FXML
    private TextField tfOrderQuantityAfterControl;

    @FXML
    private TextField tfProductUnitAfterControl;

    @FXML
    private TextField tfStartQuantityAfterControl;

    @FXML
    private DoubleSpinner spQuantityAfterControl;

    @FXML
    private IntegerSpinner spIntQuantityAfterControl;

    @FXML
    private ComboBox<Entity> cbEntityAfterControl;

    @FXML
    private Button bnPickListItemAfterControlSave;

    /// fase переборки
    private PickListItem currentPickListItem;

    private PickListItem changedPickListItem;


    private PickListItem currentPickListItemAfterControl;

    private PickListItem changedPickListItemAfterControl;

    //изменяемое значение после контроля
    private Integer afterControlIntValue;

    private Double afterControlDoubleValue;

    private PickListTareItem currentPickListTareItem;

    private PickListTareItem changedPickListTareItem;

    /**
     * Tare count and tare weight pending in the tare pick list editor. Both are null until
     * assigned.
     */
    private Integer tareIntValue;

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


    private ControlListItem currentControlListItem;

    private ControlListItem changedControlListItem;

    private Entity currentEntityControl;

    //изменяемое значение контроле
    private Integer controlIntValue;

    private Double controlDoubleValue;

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

    /**
     * The invoice this dialog works on. refreshContent reads its doc order id, so it must be set
     * before the first refresh.
     */
    private DocOrderInvoice invoice;
    private DocOrder docOrder;
    private Task task;
    private List<TaskOrderItem> taskOrderItemList;
    private List<TaskOrderItem> orderTaskOrderItemList;
    private List<TaskEntity> taskEntityList;
    private List<TaskTare> taskTareList;
    private List<PickListItemExpense> pickListItemExpenseList;
    private List<PickListItemExpense> pickListItemExpenseAfterControlList;
    private List<PickListTareItemExpense> pickListTareItemExpenseList;

    private ControlList controlList;

    private AbstractEditDialog stage;
    private Employee currEmployee;
    /**
     * Permission flags default to false, so every edit, add and delete stays denied until a flag
     * is set to true.
     */
    private boolean permissionTaskToEdit;
    private boolean permissionAssignmentToAdd;
    private boolean permissionDocOrderEntityToAdd;
    private boolean permissionPickListItemToEdit;
    private boolean permissionPickListTareItemToEdit;
    private boolean permissionControlListItemToEdit;
    private boolean permissionControlListItemToDelete;

    /**
     * Stored as given by setStepsParams. No range check is made on either value.
     */
    private int stepFrom;
    private int stepCount;

    /**
     * Replaced on each refresh. It is null until refreshContent has run at least once.
     */
    private CountDownLatch requestsToSent;

    /**
     * Defaults to false until assigned.
     */
    private boolean inUnderdeliveryStoragearea;

    /**
     * Set only through setIsProductWeighing. It stays false if that is never called.
     */
    private boolean isProductWeighing;

    private StringBuilder sbGathering = new StringBuilder("");

    private ListEqualsUtils listEqualsUtils = new ListEqualsUtils<>();

    /**
     * AbstractEditDialog is returned as a Stage. The result is null until the dialog field has
     * been assigned.
     */
    @Override
    public Stage getStage() {
        return stage;
    }

    /**
     * Keeps the reference as given, so later changes to the same invoice object are seen by the
     * next refresh.
     */
    public void setDocOrderInvoice(DocOrderInvoice invoice) {
        this.invoice = invoice;
    }

    /**
     * Only stores the values. Nothing is recalculated until they are read elsewhere.
     */
    public void setStepsParams(int stepFrom, int stepCount) {
        this.stepFrom = stepFrom;
        this.stepCount = stepCount;
    }

    public void setIsProductWeighing(boolean isProductWeighing) {
        this.isProductWeighing = isProductWeighing;
    }

    /**
     * Reloads the order behind the current invoice. setDocOrderInvoice must be called first with
     * an invoice whose doc order is set. A null invoice or a null doc order throws
     * NullPointerException here, before any request is made.
     */
    public void refreshContent() {
        // This controller is the callback and REQ_GET_DOCORDER is the tag, so the reply comes back
        // here marked as the doc order fetch.
        GetDocOrderRequest docOrderRequest = new GetDocOrderRequest(invoice.getDocOrder().getId(), this, REQ_GET_DOCORDER);
        // The latch is created before the request is sent, so it is in place with a count of 1
        // when any reply can count it down. A new latch is made on every refresh because a
        // CountDownLatch cannot be reset once it reaches zero.
        requestsToSent = new CountDownLatch(1);
        docOrderRequest.makeRequest();
    }
}
