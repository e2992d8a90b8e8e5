/*
 * Opens client dialogs against a stub WMS server, plus a second stub acting as the print service,
 * and drives them with TestFX. Each test seeds the stub's store directly with JSON trees, then
 * opens its dialog on the FX thread through open, so showAndWait blocks there as it does for the
 * real caller. Buttons are pressed only when visible and enabled, and results are awaited with
 * waitUntil or read back from the store. Dialog state that a headless run cannot reach, such as a
 * file chooser result, is written by reflection. The invoice helpers assemble a task with one
 * gathering and one control assignment and seed each piece under the key the stub looks it up by.
 */
package com.ralderia.wms.wmsclient.stage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.ralderia.wms.common.model.ActiveType;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.Assignment;
import com.ralderia.wms.common.model.AssignmentStatus;
import com.ralderia.wms.common.model.AssignmentType;
import com.ralderia.wms.common.model.ControlList;
import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderStatus;
import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.OrderItem;
import com.ralderia.wms.common.model.PickList;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.PickListItemExpense;
import com.ralderia.wms.common.model.PickListItemStatus;
import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.Step;
import com.ralderia.wms.common.model.StepType;
import com.ralderia.wms.common.model.StorageArea;
import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.common.model.Task;
import com.ralderia.wms.common.model.TaskStepEmployee;
import com.ralderia.wms.common.model.Unit;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.Workflow;
import com.ralderia.wms.stubs.WmsServerStub;
import com.ralderia.wms.wmsclient.StandIn;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.controller.MainController;
import com.ralderia.wms.wmsclient.device.WeightScales;
import com.ralderia.wms.wmsclient.net.UpdateClientEndpoint;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The choice, import, export, print and task dialogs in the signed-in client against the
 * stand-in server, each opened as its caller opens it.
 */
class DialogsTest {

    /**
     * Shared by both stubs; the print test reads the labels folder beneath it.
     */
    @TempDir
    static Path dir;

    private static WmsServerStub stub;
    /** A second stand-in as the print service, so that a label is seen to reach that service. */
    private static WmsServerStub printService;
    /**
     * The signed-in main window, used as the owner of every dialog opened in these tests.
     */
    private static Window main;
    private final FxRobot robot = new FxRobot();

    @BeforeAll
    static void signIn() throws Exception {
        stub = StandIn.start(dir);
        printService = StandIn.startPrintService(dir);
        StandIn.startClient();
        main = StandIn.signIn();
    }

    @AfterAll
    static void stopServer() {
        stub.stop();
        printService.stop();
    }

    /** Puts an object into the stand-in's store under the given key, as the server would hold it. */
    private static void seed(Class<?> type, Object object, UUID key) throws Exception {
        // A plain ObjectMapper converts the model, so the stored tree has whatever field names the
        // model's own annotations give it.
        JsonNode node = new ObjectMapper().valueToTree(object);
        synchronized (stub) {
            // The type's simple name is the store key and its map is created on first use; a
            // LinkedHashMap keeps that type's records in insertion order.
            StandIn.store(stub).computeIfAbsent(type.getSimpleName(), t -> new LinkedHashMap<>()).put(key.toString(), node);
        }
    }

    private static JsonNode stored(Class<?> type, UUID id) throws Exception {
        synchronized (stub) {
            // Returns null when either the type or the id is missing, which is what the tests poll
            // on until a save arrives.
            return StandIn.store(stub).getOrDefault(type.getSimpleName(), Map.of()).get(id.toString());
        }
    }

    /** Opens the dialog as its caller does, waiting in showAndWait, and returns it once shown. */
    private <T extends Stage> T open(Supplier<T> dialog) throws Exception {
        // The future carries the dialog out of the FX thread before showAndWait blocks, since
        // showAndWait does not return until the dialog closes.
        CompletableFuture<T> opened = new CompletableFuture<>();
        Platform.runLater(() -> {
            T d = dialog.get();
            opened.complete(d);
            // showAndWait runs a nested event loop, so the FX thread keeps handling later runLater
            // calls and robot actions while this runnable waits.
            d.showAndWait();
        });
        // Throws a TimeoutException if building the dialog takes longer than ten seconds.
        T d = opened.get(10, TimeUnit.SECONDS);
        WaitForAsyncUtils.waitForFxEvents();
        return d;
    }

    private static <N> N node(Stage dialog, String id) {
        // Looks the id up in the dialog's scene; the result is null when no node has it, and the
        // unchecked cast lets each caller choose the node type.
        return (N) dialog.getScene().lookup("#" + id);
    }

    /**
     * Only a field named controller declared on the dialog's own class is found; any other class
     * layout throws NoSuchFieldException.
     */
    private static Object controller(Stage dialog) throws Exception {
        Field f = dialog.getClass().getDeclaredField("controller");
        f.setAccessible(true);
        return f.get(dialog);
    }

    private static void set(Object object, String field, Object value) throws Exception {
        Field f = object.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(object, value);
    }

    /** Presses a button that the user can reach, wherever its tab is. */
    private void press(Stage dialog, String id) {
        Button button = node(dialog, id);
        // The assertion carries the id as its message, and fire runs the button's action on the FX
        // thread without moving the mouse, so the button may sit on a tab that is not shown.
        assertTrue(button.isVisible() && !button.isDisabled(), id);
        robot.interact(button::fire);
    }

    /**
     * After the condition holds, the FX queue is drained, so updates started by the same change
     * are applied before anything is asserted.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, condition);
        WaitForAsyncUtils.waitForFxEvents();
    }

    @Test
    void choiceDialogListsTheServersRowsAndHandsTheChosenOneBackToItsCaller() throws Exception {
        Counterparty counterparty = new Counterparty();
        counterparty.setId(UUID.randomUUID());
        counterparty.setName("Northwind");
        // The counterparty is stored under its own id, the one row the nested choice dialog should
        // list.
        seed(Counterparty.class, counterparty, counterparty.getId());

        // The counterparty choice is itself the caller of a second one, for the main counterparty.
        CounterpartyChoiceDialog caller = open(() -> new CounterpartyChoiceDialog(main));
        // runLater only queues the click, so the test thread goes on to look for the second dialog
        // while that dialog is showing.
        Platform.runLater(((Button) node(caller, "bnMainCounterparty"))::fire);
        // The second choice dialog is told apart from its caller by identity, since both have the
        // same class.
        waitUntil(() -> Window.getWindows().stream().anyMatch(w -> w instanceof CounterpartyChoiceDialog && w != caller));
        CounterpartyChoiceDialog dialog = (CounterpartyChoiceDialog) Window.getWindows().stream()
                .filter(w -> w instanceof CounterpartyChoiceDialog && w != caller).findFirst().orElseThrow();
        TableView<Counterparty> table = node(dialog, "tblCounterparty");
        waitUntil(() -> table.getItems().size() == 1);
        robot.interact(() -> table.getSelectionModel().select(0));
        press(dialog, "bnChoice");

        // Choosing closes the nested dialog with OK, and the chosen name then appears in the
        // caller's main counterparty field.
        assertFalse(dialog.isShowing());
        assertEquals(ButtonType.OK, dialog.getResult());
        assertEquals("Northwind", ((TextField) node(caller, "tfMainCounterparty")).getText());
        robot.interact(caller::close);
    }

    @Test
    void importDialogSendsTheChosenFileAndClosesOnTheServersAnswer() throws Exception {
        // Only the sending and the server's update notice are checked here, not what the file
        // holds.
        Path file = Files.write(dir.resolve("places.xlsx"), new byte[] {1, 2, 3});
        CompletableFuture<String> update = new CompletableFuture<>();
        // refreshData receives the name of the object the server reports as changed and completes
        // the future with it.
        UpdateClientEndpoint listener = new UpdateClientEndpoint(null, new MainController() {
            @Override
            public void refreshData(String objectName) {
                update.complete(objectName);
            }
        });
        // Connected before the import, so that the notice sent after it is not missed.
        listener.connectToServer();

        ImportStoragePlacesDialog dialog = open(() -> new ImportStoragePlacesDialog(main));
        // What handleOpenFile takes from the file chooser, which can't be driven headless.
        set(controller(dialog), "file", file.toFile());
        press(dialog, "bnImportWarehouse");

        // The import counts as done when the storageplace notice arrives within ten seconds.
        assertEquals("storageplace", update.get(10, TimeUnit.SECONDS));
        waitUntil(() -> !dialog.isShowing());
        listener.closeConnection();
    }

    @Test
    void exportDialogWritesTheFileItNamesFromTheChosenWarehouse() throws Exception {
        Affiliate affiliate = new Affiliate();
        affiliate.setId(UUID.randomUUID());
        affiliate.setName("North");
        seed(Affiliate.class, affiliate, affiliate.getId());
        Warehouse warehouse = new Warehouse();
        warehouse.setId(UUID.randomUUID());
        // The first eight characters of the random id go into the name, so the exported file name
        // differs from run to run.
        warehouse.setName("W" + warehouse.getId().toString().substring(0, 8));
        warehouse.setAffiliate(affiliate);
        seed(Warehouse.class, warehouse, warehouse.getId());

        ExportStoragePlacesDialog dialog = open(() -> new ExportStoragePlacesDialog(main));
        // The only affiliate and warehouse are chosen as they arrive.
        waitUntil(() -> ((ComboBox<?>) node(dialog, "cbWarehouse")).getValue() != null);
        press(dialog, "bnExport");

        // The download is kept under the name built from the screen until the save dialog moves
        // it; that dialog can't run headless, and its failure there is dropped.
        String name = "storage_places_North_" + warehouse.getName() + ".xlsx";
        File written = null;
        // Up to 100 polls of the system temp directory, 100 ms apart, about ten seconds in all.
        for (int i = 0; i < 100 && written == null; i++) {
            Thread.sleep(100);
            written = List.of(new File(System.getProperty("java.io.tmpdir")).listFiles()).stream()
                    .filter(f -> f.getName().startsWith(name)).findFirst().orElse(null);
        }
        // Waits for the save dialog's headless failure to be raised before the collected FX
        // exceptions are cleared, so it does not fail a later wait.
        Thread.sleep(500);
        WaitForAsyncUtils.clearExceptions();
        // The file must have been found and must be deletable, which also leaves the temp
        // directory tidy.
        assertTrue(written != null && written.delete());
    }

    /**
     * An expense invoice in the given status whose task has one gathering assignment with a
     * weighed pick-list item and one control assignment with a piece control-list item, both on
     * the same entity, as TaskEditController loads them.
     */
    private static DocOrderInvoice invoice(String status, PickListItemExpense pickItem, ControlListItem controlItem) throws Exception {
        // Delegates with finished set to false and the single pick item.
        return invoice(status, controlItem, false, pickItem);
    }

    /**
     * The same with the given pick-list items; finished ends both assignments, each with its
     * finish entity, place and date, as gathering and control leave them.
     */
    private static DocOrderInvoice invoice(String status, ControlListItem controlItem, boolean finished, PickListItemExpense... pickItems) throws Exception {
        ObjectMapper om = new ObjectMapper();
        Step gathering = new Step();
        gathering.setId(UUID.randomUUID());
        // The gathering step is typed CONFIGURATION, while the control step is typed CONTROL and
        // marked executable.
        gathering.setStepType(StepType.CONFIGURATION);
        Step control = new Step();
        control.setId(UUID.randomUUID());
        control.setStepType(StepType.CONTROL);
        control.setExecutable(true);
        // The workflow is built through the mapper from a steps list of JSON trees rather than
        // through setters.
        Workflow workflow = om.convertValue(Map.of("steps", List.of(om.valueToTree(gathering), om.valueToTree(control))), Workflow.class);
        StorageArea area = new StorageArea();
        area.setId(UUID.randomUUID());
        area.setName("Gathering");
        StoragePlace place = new StoragePlace();
        place.setId(UUID.randomUUID());
        place.setCode("A-01");
        place.setArea(area);
        Entity entity = new Entity();
        entity.setId(UUID.randomUUID());
        entity.setCode("E1");

        Warehouse warehouse = new Warehouse();
        warehouse.setId(UUID.randomUUID());
        // The warehouse allows more to be shipped; the order is of the inventory operation type,
        // with one empty order line and no tare.
        warehouse.setAllowMoreShipped(true);
        DocOrderType type = new DocOrderType();
        type.setId("2");
        type.setOperationType(DocOrderType.OPERATION_TYPE_INVENTORY);
        DocOrderStatus docStatus = new DocOrderStatus();
        docStatus.setId(status);
        DocOrder order = new DocOrder();
        order.setId(UUID.randomUUID());
        order.setOperationType(DocOrderType.OPERATION_TYPE_INVENTORY);
        order.setType(type);
        order.setWarehouse(warehouse);
        order.setItems(List.of(new OrderItem()));
        order.setTare(List.of());
        // The order is seeded under its own id, as are the pick items and the control list; the
        // task alone goes under the invoice's id.
        seed(DocOrder.class, order, order.getId());
        DocOrderInvoice invoice = new DocOrderInvoice();
        invoice.setId(UUID.randomUUID());
        invoice.setDocOrder(order);
        invoice.setType(type);
        invoice.setStatus(docStatus);
        invoice.setWorkflow(workflow);

        PickList pickList = new PickList();
        pickList.setId(UUID.randomUUID());
        pickList.setItems(new ArrayList<>());
        Assignment gather = new Assignment();
        gather.setId(UUID.randomUUID());
        gather.setStep(gathering);
        gather.setType(AssignmentType.GATHERING);
        gather.setPickList(pickList);
        gather.setFinishEntity(entity);
        for (PickListItemExpense pickItem : pickItems) {
            PickListItem listed = new PickListItem();
            // The pick list names each item by id only, while the full item is seeded separately
            // with its place, assignment and pick list id attached.
            listed.setId(pickItem.getId());
            pickList.getItems().add(listed);
            pickItem.setPlace(place);
            pickItem.setAssignment(gather);
            // Refers to the pick list by id alone, through a fresh PickList holding nothing else.
            pickItem.setPickList(new PickList());
            pickItem.getPickList().setId(pickList.getId());
            seed(PickListItemExpense.class, pickItem, pickItem.getId());
        }
        ControlList controlList = new ControlList();
        controlList.setId(UUID.randomUUID());
        controlList.setItems(List.of(controlItem));
        seed(ControlList.class, controlList, controlList.getId());
        Assignment check = new Assignment();
        check.setId(UUID.randomUUID());
        check.setStep(control);
        check.setType(AssignmentType.CONTROL);
        check.setControlList(controlList);
        check.setStartEntity(entity);

        // Both assignments start in the IN_PROCESS status.
        AssignmentStatus started = new AssignmentStatus();
        started.setId("IN_PROCESS");
        gather.setStatus(started);
        check.setStatus(started);
        // With finished set, both assignments get a finish entity, place and date; without it, the
        // gathering assignment still has its finish entity from above.
        if (finished) {
            for (Assignment a : List.of(gather, check)) {
                a.setFinishEntity(entity);
                a.setFinishPlace(place);
                a.setFinishDate(LocalDateTime.now());
            }
        }
        Task task = new Task();
        task.setId(UUID.randomUUID());
        task.setInvoice(invoice);
        task.setWorkflow(workflow);
        task.setStatuses(List.of());
        task.setAssignments(List.of(gather, check));
        // The stand-in answers the task of an invoice by the invoice's id.
        seed(Task.class, task, invoice.getId());
        return invoice;
    }

    /**
     * pickItem passes 2 and controlItem passes 1; the control entry test uses 1 as well.
     */
    private static Product product(int unitType) {
        Product product = new Product();
        product.setId(UUID.randomUUID());
        product.setProductName("Cheese");
        product.setActive(ActiveType.TRUE);
        product.setUnit(new ObjectMapper().convertValue(Map.of("id", UUID.randomUUID(), "unit_name", "kg", "unit_type", unitType), Unit.class));
        return product;
    }

    /**
     * Five units and a weight of 5, not the full entity, in the FOR_SELECTION status; its order
     * line carries only an id.
     */
    private static PickListItemExpense pickItem() {
        PickListItemExpense item = new PickListItemExpense();
        item.setId(UUID.randomUUID());
        item.setProduct(product(2));
        item.setStartQuantity(5.0);
        item.setStartWeight(5.0);
        item.setFullEntity(false);
        item.setStatus(PickListItemStatus.FOR_SELECTION);
        OrderItem orderItem = new OrderItem();
        orderItem.setId(UUID.randomUUID());
        item.setOrderItem(orderItem);
        return item;
    }

    /**
     * Order, start and finish quantities are all 4, so a saved count of 3 is clearly the test's
     * own entry.
     */
    private static ControlListItem controlItem() {
        ControlListItem item = new ControlListItem();
        item.setId(UUID.randomUUID());
        item.setFinishProduct(product(1));
        OrderItem orderItem = new OrderItem();
        orderItem.setQuantity(4.0);
        item.setOrderItem(orderItem);
        item.setStartQuantity(4.0);
        item.setFinishQuantity(4.0);
        return item;
    }

    /** A line from the scales, as their serial port hands it on (the port is only the event's source). */
    private static void scales(String line) {
        WeightScales.getInstance().serialEvent(new SerialPortEvent(SerialPort.getCommPort("/dev/null"),
                SerialPort.LISTENING_EVENT_DATA_RECEIVED, line.getBytes()));
    }

    /** Opens the task dialog for the invoice as DocOrderInvoiceListController.editObject does. */
    private TaskEditDialog openTask(DocOrderInvoice invoice) throws Exception {
        // Opens without product weighing, the mode in which the weighing buttons are expected to
        // stay hidden.
        return openTask(invoice, false);
    }

    private TaskEditDialog openTask(DocOrderInvoice invoice, boolean isProductWeighing) throws Exception {
        TaskEditDialog dialog = open(() -> new TaskEditDialog(main, invoice, 0, 1, isProductWeighing));
        // A fixed half-second pause lets the dialog start loading its task before the FX queue is
        // drained.
        Thread.sleep(500);
        WaitForAsyncUtils.waitForFxEvents();
        return dialog;
    }

    @Test
    void printWeightSendsTheWeightOnTheScreenToThePrintService() throws Exception {
        PickListItemExpense pickItem = pickItem();
        DocOrderInvoice invoice = invoice("FOR_SELECTION", pickItem, controlItem());
        // The button only shows in product weighing, which lists the items of the weigher's own areas.
        Session.getInstance().getEmployee().getAreas().add(pickItem.getArea());
        TaskEditDialog dialog = openTask(invoice, true);
        Spinner<Double> weight = node(dialog, "spQuantity");
        // The quantity spinner becomes visible once the dialog has shown the gathering item.
        waitUntil(weight::isVisible);
        robot.interact(() -> weight.getValueFactory().setValue(1.25));
        press(dialog, "bnPrintWeight");

        Path prints = dir.resolve("labels");
        waitUntil(() -> prints.toFile().list().length > 0);
        JsonNode label = new ObjectMapper().readTree(prints.toFile().listFiles()[0]);
        // The weight is compared as text, so 1.25 must reach the label unchanged.
        assertEquals("1.25", label.get("weight").asText());
        robot.interact(dialog::close);
        // The stand-in keeps this unweighed item: a later weighing dialog would find two areas to choose from.
        Session.getInstance().getEmployee().getAreas().remove(pickItem.getArea());
    }

    @Test
    void taskDialogSavesThePickListItemAndTheControlListItem() throws Exception {
        PickListItemExpense pickItem = pickItem();
        // The FOR_SELECTION status opens the dialog on the gathering side.
        TaskEditDialog dialog = openTask(invoice("FOR_SELECTION", pickItem, controlItem()));
        Spinner<Double> weight = node(dialog, "spQuantity");
        waitUntil(weight::isVisible);
        // Weighing belongs to the product weighing workstation alone.
        assertFalse(((Button) node(dialog, "bnWeight")).isVisible() || ((Button) node(dialog, "bnPrintWeight")).isVisible());
        robot.interact(() -> weight.getValueFactory().setValue(4.5));
        press(dialog, "bnPickListItemSave");
        // The save is stored under the PickListItem type name, not the PickListItemExpense name
        // the item was seeded under.
        waitUntil(() -> stored(PickListItem.class, pickItem.getId()) != null);
        assertEquals(4.5, stored(PickListItem.class, pickItem.getId()).get("finish_weight").asDouble());
        robot.interact(dialog::close);

        ControlListItem controlItem = controlItem();
        // A fresh invoice in the FOR_CONTROL status opens the control side, with a new pick item
        // kept apart from the first.
        TaskEditDialog control = openTask(invoice("FOR_CONTROL", pickItem(), controlItem));
        SearchableTablePane<ControlListItem> items = node(control, "tblControlListItems");
        waitUntil(() -> items.getItems().size() == 1);
        robot.interact(() -> items.getModelTable().getSelectionModel().select(0));
        // The integer quantity spinner is the one this control item shows, and it must be usable.
        Spinner<Integer> quantity = node(control, "spIntQuantityControl");
        assertTrue(quantity.isVisible() && !quantity.isDisabled());
        robot.interact(() -> quantity.getValueFactory().setValue(3));
        press(control, "bnControlListItemSave");
        waitUntil(() -> stored(ControlListItem.class, controlItem.getId()) != null);
        // The stored finish_quantity is 3, the entered count, instead of the seeded 4.
        assertEquals(3.0, stored(ControlListItem.class, controlItem.getId()).get("finish_quantity").asDouble());
        robot.interact(control::close);
    }

    @Test
    void controlEntryTakesTheOrderLineOfTheChosenProductPastAnInactiveOne() throws Exception {
        DocOrder order = new DocOrder();
        order.setOperationType(DocOrderType.OPERATION_TYPE_INVENTORY);
        order.setEntities(List.of());
        List<OrderItem> lines = new ArrayList<>();
        for (double quantity : new double[] {7.0, 2.0}) {
            OrderItem line = new OrderItem();
            line.setId(UUID.randomUUID());
            line.setProduct(product(1));
            line.setQuantity(quantity);
            lines.add(line);
        }
        // Both lines hold products built the same way with quantities 7 and 2; only the first
        // product is inactive.
        lines.get(0).getProduct().setActive(ActiveType.FALSE);
        order.setItems(lines);
        Task task = new Task();
        task.setInvoice(new DocOrderInvoice());
        task.getInvoice().setDocOrder(order);
        ControlListItemEditDialog dialog = open(() -> new ControlListItemEditDialog(main, null, new Assignment(), task, List.of(), false));
        ComboBox<Product> products = node(dialog, "cbProduct");
        robot.interact(() -> products.getSelectionModel().select(0));
        // Choosing entry 0 is expected to fill the quantity from the active line, 2, and not from
        // the inactive line, 7.
        assertEquals(2.0, ((Spinner<Double>) node(dialog, "spItemQuantity")).getValue());
        robot.interact(dialog::close);
    }

    @Test
    void stepEmployeesSaveNothingBeforeAStepIsChosen() throws Exception {
        // Two steps, each with one employee, are offered in the step box.
        List<TaskStepEmployee> steps = new ArrayList<>();
        for (String name : List.of("Gathering", "Control")) {
            Step step = new Step();
            step.setId(UUID.randomUUID());
            step.setName(name);
            TaskStepEmployee stepEmployees = new TaskStepEmployee();
            stepEmployees.setStep(step);
            stepEmployees.setEmployeesCount(1);
            steps.add(stepEmployees);
        }
        TaskStepEmployeeEditDialog dialog = open(() -> new TaskStepEmployeeEditDialog(main, steps));
        waitUntil(() -> ((ComboBox<?>) node(dialog, "cbStep")).getItems().size() == 2);
        // Save is pressed while no step is selected.
        press(dialog, "bnSave");
        // A fixed pause, because success here is that nothing happens: the dialog stays open and
        // nothing is stored.
        Thread.sleep(500);
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(dialog.isShowing());
        synchronized (stub) {
            // No TaskStepEmployee key at all means no record of that type has ever been stored.
            assertFalse(StandIn.store(stub).containsKey(TaskStepEmployee.class.getSimpleName()));
        }
        robot.interact(dialog::close);
    }

    @Test
    void entityAddedWhereNoStepTakesAnAssignmentClosesTheDialog() throws Exception {
        ObjectMapper om = new ObjectMapper();
        Step step = new Step();
        step.setId(UUID.randomUUID());
        DocOrder order = new DocOrder();
        order.setOperationType(DocOrderType.OPERATION_TYPE_INCOME);
        DocOrderStatus status = new DocOrderStatus();
        status.setId("SELECTED");
        Task task = new Task();
        task.setId(UUID.randomUUID());
        task.setInvoice(new DocOrderInvoice());
        task.getInvoice().setDocOrder(order);
        task.getInvoice().setStatus(status);
        // An income order in the SELECTED status, with a one-step workflow and no assignments.
        task.setWorkflow(om.convertValue(Map.of("steps", List.of(om.valueToTree(step))), Workflow.class));
        task.setAssignments(List.of());
        // The stand-in answers for the saved entity of a task that it holds.
        seed(Task.class, task, task.getId());
        TaskEntityAddDialog dialog = open(() -> new TaskEntityAddDialog(main, null, task, 0, 1));
        Thread.sleep(500);
        // Waits until the dialog has filled its code field, so Save has a code to send.
        waitUntil(() -> !((TextField) node(dialog, "tfCode")).getText().isEmpty());
        press(dialog, "bnSave");
        waitUntil(() -> !dialog.isShowing());
        // Closing by itself after the save and returning OK is the expected result.
        assertEquals(ButtonType.OK, dialog.getResult());
    }

    @Test
    void altWPutsTheScalesWeightIntoTheQuantity() throws Exception {
        PickListItemExpense pickItem = pickItem();
        PickListItemExpense secondItem = pickItem();
        // Two pick items on finished assignments, so both are listed for weighing.
        DocOrderInvoice invoice = invoice("FOR_SELECTION", controlItem(), true, pickItem, secondItem);
        // Product weighing lists the items of the weigher's own areas.
        Session.getInstance().getEmployee().getAreas().add(pickItem.getArea());
        TaskEditDialog dialog = openTask(invoice, true);
        SearchableTablePane<PickListItemExpense> items = node(dialog, "tblPickListItems");
        // Waits for the dialog to select the first item by itself before the scales send anything.
        waitUntil(() -> items.getModelTable().getSelectionModel().getSelectedItem() != null);
        assertTrue(((Button) node(dialog, "bnWeight")).isVisible());
        // The test expects 2.75 to be taken from this scales line.
        scales("ST,GS,+  2.75kg\r\n");
        robot.press(KeyCode.ALT, KeyCode.W).release(KeyCode.W, KeyCode.ALT);
        // The first item must be saved before the selection moves on, or its weight could go to
        // the second item.
        waitUntil(() -> stored(PickListItem.class, pickItem.getId()) != null);
        robot.interact(() -> items.getModelTable().getSelectionModel().select(1));
        scales("ST,GS,+  3.50kg\r\n");
        robot.press(KeyCode.ALT, KeyCode.W).release(KeyCode.W, KeyCode.ALT);

        waitUntil(() -> stored(PickListItem.class, secondItem.getId()) != null);
        // The spinner shows the last weighing, and each item keeps the weight read while it was
        // selected.
        assertEquals(3.5, ((Spinner<Double>) node(dialog, "spQuantity")).getValue());
        assertEquals(2.75, stored(PickListItem.class, pickItem.getId()).get("finish_weight").asDouble());
        assertEquals(3.5, stored(PickListItem.class, secondItem.getId()).get("finish_weight").asDouble());

        // The weighing workstation's list reloads its task dialog on the stand-in's update notice.
        robot.interact(dialog.getController()::refreshContent);
        // After the refresh, both items reload with their saved weights, in list order.
        waitUntil(() -> items.getItems().stream().map(PickListItem::getFinishWeight).collect(Collectors.toList()).equals(List.of(2.75, 3.5)));

        // Finish gathering closes the dialog with OK on the answer to its finish request alone.
        robot.press(KeyCode.ALT, KeyCode.F).release(KeyCode.F, KeyCode.ALT);
        waitUntil(() -> !dialog.isShowing());
        // The finish request's answer is what closes the dialog, and it closes with OK.
        assertEquals(ButtonType.OK, dialog.getResult());
    }

    @Test
    void storedPieceControlEntryWithoutFinishQuantityOpensFilled() throws Exception {
        ControlListItem item = controlItem();
        // A stored piece entry without a finish quantity but with batch B7.
        item.setFinishQuantity(null);
        item.setFinishBatch("B7");
        DocOrder order = new DocOrder();
        order.setOperationType(DocOrderType.OPERATION_TYPE_INVENTORY);
        order.setEntities(List.of());
        order.setItems(List.of());
        Task task = new Task();
        task.setInvoice(new DocOrderInvoice());
        task.getInvoice().setDocOrder(order);
        ControlListItemEditDialog dialog = open(() -> new ControlListItemEditDialog(main, item, new Assignment(), task, List.of(), false));
        // The batch field filling in shows the stored item has been loaded into the dialog.
        waitUntil(() -> "B7".equals(((TextField) node(dialog, "tfBatch")).getText()));
        // A missing finish quantity opens as 0 in the integer spinner.
        assertEquals(0, ((Spinner<Integer>) node(dialog, "spIntQuantity")).getValue());
        robot.interact(dialog::close);
    }

    @Test
    void controlListWithAnItemNotYetCountedStillLoads() throws Exception {
        ControlListItem controlItem = controlItem();
        // The control item has not been counted yet, and the task dialog must still list it.
        controlItem.setFinishQuantity(null);
        TaskEditDialog control = openTask(invoice("FOR_CONTROL", pickItem(), controlItem));
        SearchableTablePane<ControlListItem> items = node(control, "tblControlListItems");
        waitUntil(() -> items.getItems().size() == 1);
        robot.interact(control::close);
    }
}
