/*
 * Drives the client's edit dialogs through TestFX against a stub WMS server that runs in a
 * temporary directory, with one sign-in before all tests. Each dialog is built by reflection from
 * a table row (class, optional constructor arguments, required field ids, child dialogs), shown on
 * the FX thread and then saved. Results are judged by reading the stub's whole store as JSON and
 * by the alert windows left open. The tests run in a fixed order and share state: the static
 * counter, the seeded objects and the objects saved by earlier dialogs fill later choice boxes,
 * and the session's employee is swapped and then restored.
 */
package com.ralderia.wms.wmsclient.stage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.AssignmentAreasSettings;
import com.ralderia.wms.common.model.DeliveryZone;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.PickListTareItem;
import com.ralderia.wms.common.model.Route;
import com.ralderia.wms.common.model.RouteOperation;
import com.ralderia.wms.common.model.Step;
import com.ralderia.wms.common.model.User;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.stubs.WmsServerStub;
import com.ralderia.wms.wmsclient.StandIn;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.model.ClientStoragePlace;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The edit dialogs as their list screens and parent dialogs open them, in the signed-in client
 * against the stand-in server: the typed values are saved to the server, and a required field
 * left empty shows the dialog's own message and saves nothing. Dialogs come in an order where the
 * objects saved earlier fill the choice boxes of the later ones.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EditDialogsTest {

    /**
     * JUnit creates this directory once for the whole class because the field is static; signIn
     * hands it to the stub server.
     */
    @TempDir
    static Path dir;

    /**
     * Shared by every test; code that reads or edits its store holds its monitor first.
     */
    private static WmsServerStub stub;
    /**
     * The window returned by sign-in, passed as the first constructor argument of every dialog
     * that open builds.
     */
    private static Window main;
    /**
     * robot.interact runs its lambda on the FX thread and returns only after it has finished.
     */
    private final FxRobot robot = new FxRobot();

    /** A dialog that the button of its parent dialog opens, with its required fields. */
    private record Child(String button, Class<?> dialog, String... fields) {
    }

    /**
     * Each filled field takes ++counter, so the first text is "101", then "102", and so on. It is
     * static, so texts stay distinct across dialogs and tests, and a stored object that holds all
     * of one dialog's texts can only come from that dialog.
     */
    private static int counter = 100;
    /**
     * Given an id and name in signIn and used both as a DIALOGS row argument and by
     * changedStepSettingAsksBeforeClosing.
     */
    private static final Step STEP = new Step();
    /**
     * Given its id, operation and delivery zone in signIn, before RouteEditDialog receives it.
     */
    private static final Route ROUTE = new Route();

    /** Dialog, then the fx:ids of its required fields: text fields get a number, choice boxes their first item. */
    private static final Object[][] DIALOGS = {
        {AffiliateTypeEditDialog.class, "tfTypeName"},
        {AffiliateEditDialog.class, "tfCode", "tfName"},
        {WarehouseEditDialog.class, "cbAffiliate", "tfCode", "tfName"},
        {DeliveryTypeEditDialog.class, "tfCode", "tfName"},
        {DeliveryZoneEditDialog.class, "tfCode", "tfName"},
        {NomenclatureGroupEditDialog.class, "tfCode", "tfName"},
        {NomenclatureTypeEditDialog.class, "tfCode", "tfName"},
        {NomenclatureKindEditDialog.class, "cbType", "tfCode", "tfName"},
        {PackingKindEditDialog.class, "tfCode", "tfName"},
        {ProductGroupEditDialog.class, "tfCode", "tfName"},
        {ProductStatusEditDialog.class, "tfCode", "tfName"},
        {QualityEditDiallog.class, "tfCode", "tfName"},
        {RetailWarehouseEditDialog.class, "cbAffiliate", "tfCode", "tfName", "tfAddress"},
        {StaticRouteEditDialog.class, "cbRegionType", "tfCode", "tfName"},
        {VehicleEditDialog.class, "tfCode", "tfName", "tfBrand", "tfStateNumber"},
        {CounterpartyEditDialog.class, "tfCode", "tfName", "tfShortName", "rbLawTypeJuridical",
            new Child("bnAddContract", CounterpartyContractEditDialog.class, "tfCode", "tfName"),
            new Child("bnAddAllowMoreReceipted", CounterpartyAllowMoreReceiptedEditDialog.class, "cbAffiliate", "cbWarehouse")},
        // Its tab is taken out of the counterparty dialog, so it is opened as that dialog would.
        {CounterpartyConsigneeEditDialog.class, new Object[] {null, UUID.randomUUID(), new ArrayList<>()}, "tfCode", "tfShortName", "tfFullName"},
        {PartnerEditDialog.class, "tfCode", "tfName", "tfShortName", "rbLawTypeJuridical"},
        {PackingTypeEditDialog.class, "ipNumber", "tfName", "cbListescPackingType"},
        {TareTypeEditDialog.class, "tfCode", "tfName", "spWeight"},
        {EntityTypeEditDialog.class, "tfCode", "tfName", "spLength", "spWidth", "cbTareType"},
        {SPTypeEditDialog.class, "cbType", "tfCode", "tfName", "ipHeight", "ipLength", "ipStackCount", "ipWeight", "ipWidth"},
        {StorageAreaEditDialog.class, "cmbAffiliate", "cmbWarehouse", "tfCode", "tfName"},
        {StoragePlaceEditDialog.class, "cmbAffiliate", "cmbWarehouse", "cmbAreas", "cmbTypes", "tfCode"},
        {EntityEditDialog.class, "tfCode", "cmbType"},
        {PersonEditDialog.class, "cbPosition", "tfCode", "tfName"},
        {EmployeeEditDialog.class, "cbPosition", "tfFname", "tfLname", "tfLogin", "tfPassword", "tfPassword2"},
        {ProductEditDialog.class, new Object[] {null, "P"}, "cbUnit", "tfCode", "tfName",
            new Child("bnAddSeries", SeriesEditDialog.class, "tfCode", "tfName"),
            new Child("bnAddPack", PackingEditDialog.class, "cbPackingType", "cbTareType", "ipWeight", "ipNetWeight", "spQuantity"),
            new Child("bnAddEan", EanEditDialog.class, "cbPackingType", "cbEANType", "tfCode")},
        {DocOrderTypeStorageAreaEditDialog.class, "cbDocOrderType", "cbAffiliate", "cbWarehouse", "cbStorageArea"},
        {ProductGroupStorageAreaEditDialog.class, "cbAffiliate", "cbWarehouse", "cbProductGroup", "cbStorageArea"},
        {AssignmentAreasSettingsEditDialog.class, "cbAffiliate", "cbWarehouse", "cbStorageAreaFrom", "cbStorageAreaTo"},
        {DocOrderMovingEditDialog.class, "tfCode", "cbAffiliate", "cbWarehouse", "cbAreaFrom",
            new Child("bnAddTare", DocOrderTareEditDialog.class, "cmbType", "spIntQuantity")},
        {DocOrderIntrawarehouseEditDialog.class, "tfCode", "cbAffiliate", "cbWarehouse",
            new Child("bnAddTare", DocOrderTareEditDialog.class, "cmbType", "spIntQuantity")},
        {PickListTareItemEditDialog.class, new Object[] {new PickListTareItem(), false}, "spIntQuantity"},
        {PickListItemEditDialog.class, new Object[] {new PickListItem(), false}, "spQuantity", "spIntQuantity", "tfBatch"},
        {StepEditDialog.class, new Object[] {STEP}, "cbAffiliate", "cbWarehouse"},
        {RouteEditDialog.class, new Object[] {ROUTE}, "cbAffiliate", "cbWarehouse", "tfCode"},
    };

    /** Dialogs whose required field is filled only through a choice dialog: only the empty one is tried. */
    private static final Object[][] CHOSEN = {
        {CorrectionDocorderinvoiceEditDialog.class, new Object[] {null, 1}},
    };

    @BeforeAll
    static void signIn() throws Exception {
        // The server must run before the client starts so the client has something to connect to.
        stub = StandIn.start(dir);
        // Failures are collected per dialog, not thrown at the next wait.
        WaitForAsyncUtils.autoCheckException = false;
        // Startup and sign-in come after the async flag is set, so exceptions from them are not
        // rethrown at a later wait either.
        StandIn.startClient();
        main = StandIn.signIn();
        // The step and the route are complete only once these setters run, which is before any
        // test opens their dialogs.
        STEP.setId(UUID.randomUUID());
        STEP.setName("Gathering");
        // A route's delivery zone comes from a choice dialog; this one was chosen before.
        ROUTE.setId(UUID.randomUUID());
        // With the operation set and a zone already present, the route dialog's required fields
        // are reduced to the affiliate, warehouse and code listed in its row.
        ROUTE.setOperation(RouteOperation.BYORDERS);
        ROUTE.setDeliveryZone(new DeliveryZone());
        // What the server holds before any dialog: the client has no dialog for these.
        seed("Warehouse", "{\"id\": \"" + UUID.randomUUID() + "\", \"code\": \"W1\", \"name\": \"Main\", \"is_wms\": true}");
        // The position and unit seeded here are the only items cbPosition and cbUnit can offer
        // until a dialog saves more.
        seed("Position", "{\"id\": \"" + UUID.randomUUID() + "\", \"name\": \"Storekeeper\"}");
        seed("Unit", "{\"id\": \"" + UUID.randomUUID() + "\", \"unit_name\": \"pcs\"}");
        seed("StorageArea", "{\"id\": \"" + UUID.randomUUID() + "\", \"code\": \"R1\", \"name\": \"Receipt\"}");
        // These two seeds carry no id field: their code or id string is the key the JSON gives
        // them.
        seed("EANType", "{\"code\": \"EAN13\", \"description\": \"EAN-13\"}");
        seed("SPTypeType", "{\"id\": \"STORAGE\", \"name\": \"Storage\"}");
        // Two order types with different ids and operation types, so cbDocOrderType has more than
        // one item to choose from.
        seed("DocOrderType", "{\"id\": \"RECEIPT\", \"name\": \"Receipt\", \"operation_type\": 1}");
        seed("DocOrderType", "{\"id\": \"EXPENSE\", \"name\": \"Expense\", \"operation_type\": 2}");
    }

    private static void seed(String type, String json) throws Exception {
        // readTree throws on malformed JSON, so a typo in a seed fails signIn before any test
        // runs.
        StandIn.seed(stub, type, new ObjectMapper().readTree(json));
    }

    @AfterAll
    static void stopServer() {
        // Stops the server once every ordered test has run.
        stub.stop();
    }

    /** Opens the dialog as its list screen does: for a new object unless the row gives its arguments. */
    private AbstractEditDialog open(Object[] row) throws Exception {
        // The first public constructor is used, and the row's argument array must cover its
        // parameters after the owner.
        Constructor<?> c = ((Class<?>) row[0]).getConstructors()[0];
        Object[] args = new Object[c.getParameterCount()];
        // Every dialog receives the signed-in main window in its first parameter.
        args[0] = main;
        for (int i = 1; i < args.length; i++) {
            // When row[1] is an array, parameter i takes its element i-1: for ProductEditDialog,
            // {null, "P"} gives (main, null, "P"). Otherwise int parameters get 0, boolean
            // parameters false and all others null. An array shorter than the parameter list
            // throws ArrayIndexOutOfBoundsException here.
            args[i] = row[1] instanceof Object[] ? ((Object[]) row[1])[i - 1]
                    : c.getParameterTypes()[i] == int.class ? 0 : c.getParameterTypes()[i] == boolean.class ? false : null;
        }
        // A one-element array lets the FX-thread lambda hand the built dialog back to the test
        // thread.
        AbstractEditDialog[] dialog = new AbstractEditDialog[1];
        robot.interact(() -> {
            try {
                // Construction and show run on the FX thread, where JavaFX stages have to be
                // created.
                dialog[0] = (AbstractEditDialog) c.newInstance(args);
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so reflection failures are wrapped and
                // surface from interact.
                throw new RuntimeException(e);
            }
            dialog[0].show();
        });
        // Choice boxes are filled when the dialog's own requests come back.
        Thread.sleep(300);
        // Drains the FX events that the replies queued during the sleep before the dialog is
        // returned.
        WaitForAsyncUtils.waitForFxEvents();
        return dialog[0];
    }

    private static Node node(AbstractEditDialog dialog, String id) {
        // Fields are found by CSS id, which is "#" plus the fx:id. An unknown id gives null, and
        // the caller's cast or call then fails.
        return dialog.getScene().lookup("#" + id);
    }

    /** The dialog's button whose text is the translation of the key. */
    private static Button button(AbstractEditDialog dialog, String key) {
        // Every node with the "button" style class is cast to Button, so a non-Button carrying
        // that class would throw here. With no match, orElseThrow throws NoSuchElementException.
        return (Button) dialog.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> Translation.translate(key).equals(((Button) b).getText())).findFirst().orElseThrow();
    }

    /** Presses the dialog's save or OK button, which may wait in the dialog's own alert. */
    private void save(AbstractEditDialog dialog) {
        // Either label counts, but only a button with an action handler is taken, so a
        // same-labelled button without one is skipped.
        Button save = (Button) dialog.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> List.of(Translation.translate("common.save"), Translation.translate("view.ok")).contains(((Button) b).getText())
                        && ((Button) b).getOnAction() != null)
                .findFirst().orElseThrow();
        // runLater returns at once, so the test thread is not held while the handler waits in a
        // modal alert for an answer.
        Platform.runLater(save::fire);
        WaitForAsyncUtils.waitForFxEvents();
    }

    private Optional<AlertDialog> alert() {
        // Empty when no alert is open. With several open, the first in Window.getWindows order is
        // returned.
        return Window.getWindows().stream().filter(w -> w instanceof AlertDialog).map(w -> (AlertDialog) w).findFirst();
    }

    /** Every object of the stand-in's store, as JSON. */
    private static List<JsonNode> stored() throws Exception {
        // The count of this list is the total number of objects over all types, which the tests
        // compare before and after a save.
        List<JsonNode> all = new ArrayList<>();
        // The monitor is held while the tables are copied, the same lock the tests take when they
        // remove entries.
        synchronized (stub) {
            for (Map<String, JsonNode> table : StandIn.store(stub).values()) {
                all.addAll(table.values());
            }
        }
        return all;
    }

    /**
     * Searches the whole JSON tree: array elements and object field values are walked recursively,
     * stopping at the first match.
     */
    private static boolean holds(JsonNode node, String text) {
        if (node.isValueNode()) {
            // A numeric node also matches by value, so the typed "105" matches a stored 105.0 even
            // though the two texts differ.
            return node.asText().equals(text) || node.isNumber() && node.asDouble() == Double.parseDouble(text);
        }
        for (JsonNode child : node) {
            if (holds(child, text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancelling a new allowance that nobody touched must close it with no question asked. The
     * affiliate is seeded here and removed in finally, so later tests see only the affiliates
     * their own dialogs save.
     */
    @Test
    @Order(0)
    void untouchedNewAllowanceClosesWithoutAsking() throws Exception {
        // Before any dialog saves, the only affiliate and the only warehouse are chosen as they arrive.
        String affiliate = UUID.randomUUID().toString();
        seed("Affiliate", "{\"id\": \"" + affiliate + "\", \"code\": \"A0\", \"name\": \"North\"}");
        try {
            AbstractEditDialog dialog = open(new Object[] {CounterpartyAllowMoreReceiptedEditDialog.class, new Object[] {null, new ArrayList<>()}});
            // waitFor polls up to 5 seconds and throws TimeoutException if the warehouse is never
            // chosen.
            WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> ((ComboBox<?>) node(dialog, "cbWarehouse")).getValue() != null);
            Button cancel = button(dialog, "common.cancel");
            Platform.runLater(cancel::fire);
            WaitForAsyncUtils.waitForFxEvents();
            Optional<AlertDialog> alert = alert();
            // Answering yes still lets the dialog close when an alert does appear, so the failing
            // case leaves no window behind.
            alert.ifPresent(a -> robot.interact(((Button) a.getScene().lookup("#button_yes"))::fire));
            // The comparison is on the alert's text, so a failure shows which question the dialog
            // asked.
            assertEquals(Optional.empty(), alert.map(AlertDialog::getContentText));
            assertTrue(!dialog.isShowing());
        } finally {
            synchronized (stub) {
                StandIn.store(stub).get("Affiliate").remove(affiliate);
            }
        }
    }

    /**
     * Every row of both tables is saved with nothing filled. The dialog must stay open with a
     * message that has the shape of error.notempty, and the store count must not change.
     */
    @Test
    @Order(1)
    void emptyRequiredFieldShowsTheDialogsMessageAndSavesNothing() throws Exception {
        // The dialogs name their first empty required field in the same message.
        String[] message = Translation.translate("error.notempty").split("%s");
        // The template is split at %s: message[0] is the text before the field name and message[1]
        // the text after it, so any field name is accepted in between.
        List<String> failed = new ArrayList<>();
        // CHOSEN rows are tried only here, because their required field cannot be typed.
        for (Object[] row : Stream.concat(Stream.of(DIALOGS), Stream.of(CHOSEN)).toList()) {
            int before = stored().size();
            AbstractEditDialog dialog = open(row);
            save(dialog);
            Optional<AlertDialog> alert = alert();
            String text = alert.map(AlertDialog::getContentText).orElse("");
            if (!text.startsWith(message[0]) || !text.endsWith(message[1]) || !dialog.isShowing()) {
                failed.add(((Class<?>) row[0]).getSimpleName() + ": " + text);
            }
            // The alert is dismissed with OK and the dialog closed before the count check, so one
            // row leaves nothing open for the next.
            alert.ifPresent(a -> robot.interact(((Button) a.getScene().lookup("#button_ok_done"))::fire));
            robot.interact(dialog::close);
            if (stored().size() != before) {
                failed.add(((Class<?>) row[0]).getSimpleName() + ": saved");
            }
        }
        // Comparing with an empty list reports every failed dialog at once instead of stopping at
        // the first.
        assertEquals(List.of(), failed);
    }

    /**
     * Fills the fields of a dialog and the child dialogs that its add buttons open, and saves
     * them; each list of typed texts is one dialog's.
     */
    private void fill(AbstractEditDialog dialog, Object[] fields, int from, List<List<String>> typed) throws Exception {
        // The dialog's list is added before any child fills, so a parent's texts come before its
        // children's in typed.
        List<String> own = new ArrayList<>();
        typed.add(own);
        for (int i = from; i < fields.length; i++) {
            if (fields[i] instanceof Child) {
                Child child = (Child) fields[i];
                // A child button is pressed with runLater because the child may be modal and would
                // keep interact from returning.
                Platform.runLater(((Button) node(dialog, child.button()))::fire);
                // Up to 5 seconds for a window of the child's class to appear.
                WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> Window.getWindows().stream().anyMatch(child.dialog()::isInstance));
                AbstractEditDialog opened = (AbstractEditDialog) Window.getWindows().stream().filter(child.dialog()::isInstance).findFirst().get();
                WaitForAsyncUtils.waitForFxEvents();
                // Child rows hold only field ids, so filling starts at 0. The recursive call saves
                // the child and waits for it to close before the parent's next field.
                fill(opened, child.fields(), 0, typed);
                continue;
            }
            Node field = node(dialog, (String) fields[i]);
            // A field ending in 2 confirms the one before it.
            String text = ((String) fields[i]).endsWith("2") ? own.get(own.size() - 1) : String.valueOf(++counter);
            if (field instanceof ComboBox) {
                ComboBox<?> box = (ComboBox<?>) field;
                // Items arrive from the dialog's own requests, so the box is polled up to 5
                // seconds before its first item is chosen. A chosen item is not recorded as typed
                // text.
                WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> !box.getItems().isEmpty());
                robot.interact(() -> box.getSelectionModel().select(0));
            } else if (field instanceof Spinner) {
                SpinnerValueFactory<Object> values = ((Spinner<Object>) field).getValueFactory();
                // The spinner's converter turns the text into its value type.
                robot.interact(() -> values.setValue(values.getConverter().fromString(text)));
                // The text is recorded only when the spinner kept it, since a spinner can limit
                // the value to its own range. A changed value is then not searched for in the
                // store.
                if (text.equals(String.valueOf(values.getValue()))) {
                    own.add(text);
                }
            } else if (field instanceof ToggleButton) {
                // ToggleButton also covers radio buttons such as rbLawTypeJuridical, which are
                // only selected.
                robot.interact(() -> ((ToggleButton) field).setSelected(true));
            } else {
                own.add(text);
                // Every other field is taken to be a text input, and its text is recorded for the
                // store check.
                robot.interact(() -> ((TextInputControl) field).setText(text));
            }
        }
        save(dialog);
        // A dialog that stays open, for example because an alert refused the input, ends the fill
        // with TimeoutException after 5 seconds.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> !dialog.isShowing());
    }

    /**
     * Every DIALOGS row is filled and saved in table order, so objects saved by earlier rows fill
     * the choice boxes of later ones.
     */
    @Test
    @Order(2)
    void typedValuesAreSavedToTheServer() throws Exception {
        List<String> failed = new ArrayList<>();
        for (Object[] row : DIALOGS) {
            String name = ((Class<?>) row[0]).getSimpleName();
            AbstractEditDialog dialog = open(row);
            try {
                int before = stored().size();
                List<List<String>> typed = new ArrayList<>();
                // Field ids start after the argument array when the row has one, and right after
                // the class otherwise.
                fill(dialog, row, row[1] instanceof Object[] ? 2 : 1, typed);
                assertTrue(stored().size() > before);
                for (List<String> texts : typed) {
                    // Each dialog's texts must all appear together in one stored object. An empty
                    // list matches any object, so a dialog with only choices is checked only by
                    // the store growing.
                    assertTrue(stored().stream().anyMatch(o -> texts.stream().allMatch(t -> holds(o, t))), texts.toString());
                }
            } catch (Throwable e) {
                // Any assertion error, timeout or exception is recorded with the open alert's
                // text, if any, so the loop can go on to the next row.
                failed.add(name + ": " + e + alert().map(a -> " " + a.getContentText()).orElse(""));
                alert().ifPresent(a -> robot.interact(((Button) a.getScene().lookup("#button_ok_done"))::fire));
                // Copied so that closing windows does not change the list being walked. Closing
                // runs from the end of the list back to the start.
                List<Window> open = new ArrayList<>(Window.getWindows().filtered(w -> w instanceof AbstractEditDialog));
                for (int i = open.size() - 1; i >= 0; i--) {
                    robot.interact(((AbstractEditDialog) open.get(i))::close);
                }
            }
        }
        assertEquals(List.of(), failed);
    }

    /**
     * Choosing the second affiliate in a stored setting must not leave the first affiliate's
     * warehouse selected.
     */
    @Test
    @Order(3)
    void anotherAffiliateDoesNotBringBackTheStoredWarehouse() throws Exception {
        // A stored setting whose warehouse belongs to the first of two affiliates.
        String north = "{\"id\": \"" + UUID.randomUUID() + "\", \"code\": \"N1\", \"name\": \"North\"}";
        // The warehouse JSON nests the North affiliate, so the stored setting carries both.
        String warehouse = "{\"id\": \"" + UUID.randomUUID() + "\", \"code\": \"N1W\", \"name\": \"North store\", \"is_wms\": true, \"affiliate\": " + north + "}";
        seed("Affiliate", north);
        seed("Affiliate", "{\"id\": \"" + UUID.randomUUID() + "\", \"code\": \"S1\", \"name\": \"South\"}");
        seed("Warehouse", warehouse);
        AssignmentAreasSettings stored = new ObjectMapper().readValue("{\"id\": \"" + UUID.randomUUID() + "\", \"warehouse\": " + warehouse + "}", AssignmentAreasSettings.class);
        AbstractEditDialog dialog = open(new Object[] {AssignmentAreasSettingsEditDialog.class, new Object[] {stored}});
        ComboBox<Affiliate> affiliates = (ComboBox<Affiliate>) node(dialog, "cbAffiliate");
        ComboBox<Warehouse> warehouses = (ComboBox<Warehouse>) node(dialog, "cbWarehouse");
        // First the dialog has to show the stored warehouse, which proves the setting was loaded.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> stored.getWarehouse().equals(warehouses.getValue()));
        robot.interact(() -> affiliates.getSelectionModel().select(affiliates.getItems().stream().filter(a -> "South".equals(a.getName())).findFirst().orElseThrow()));
        // The assertion waits until the warehouse list is refilled after the switch and queued FX
        // events have run.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> !warehouses.getItems().isEmpty());
        WaitForAsyncUtils.waitForFxEvents();
        assertNotEquals(stored.getWarehouse(), warehouses.getValue());
        // Closed without saving, so the store keeps only the seeded objects.
        robot.interact(dialog::close);
    }

    /**
     * With two picks of the same product into the target place, the refill field shows 5, the
     * weight of the finished pick, and not the unfinished pick's 3 or a sum of 8.
     */
    @Test
    @Order(4)
    void targetPlaceWithAnUnfinishedPickShowsTheFinishedRefill() throws Exception {
        ObjectMapper om = new ObjectMapper();
        // unit_type 2 is shared through this one product string by the item and both picks.
        String product = "{\"id\": \"" + UUID.randomUUID() + "\", \"unit\": {\"unit_type\": 2}}";
        EntityItem item = om.readValue("{\"product\": " + product + ", \"weight\": 10, \"place\": {\"id\": \"" + UUID.randomUUID()
                + "\", \"area\": {\"id\": \"" + UUID.randomUUID() + "\", \"warehouse\": {\"id\": \"" + UUID.randomUUID() + "\"}}}}", EntityItem.class);
        // One pick into the place is finished at 5; the other has only its start weight so far.
        ClientStoragePlace place = om.readValue("{\"id\": \"" + UUID.randomUUID() + "\", \"type\": {\"weight\": 0}, \"items\": [], \"pick_items\": ["
                + "{\"product\": " + product + ", \"start_weight\": 5, \"finish_weight\": 5}, {\"product\": " + product + ", \"start_weight\": 3}]}", ClientStoragePlace.class);
        // Opened with the item and a null second argument.
        AbstractEditDialog dialog = open(new Object[] {MovementToOtherAddressEditDialog.class, new Object[] {item, null}});
        ComboBox<ClientStoragePlace> places = (ComboBox<ClientStoragePlace>) node(dialog, "cbStoragePlace");
        robot.interact(() -> {
            // The place is not loaded from the server but added to the box directly, on the FX
            // thread because the box is showing.
            places.getItems().add(place);
            places.getSelectionModel().select(place);
        });
        assertEquals("5", ((TextInputControl) node(dialog, "tfRefillQuantity")).getText());
        robot.interact(dialog::close);
    }

    /**
     * An e-mail whose top-level domain has seven letters must be accepted and saved with the
     * employee.
     */
    @Test
    @Order(5)
    void employeeWithALongTopLevelDomainIsSaved() throws Exception {
        Object[] row = {EmployeeEditDialog.class, "cbPosition", "tfFname", "tfLname", "tfLogin", "tfPassword", "tfPassword2"};
        AbstractEditDialog dialog = open(row);
        // The e-mail is set before fill, which saves the dialog at its end.
        robot.interact(() -> ((TextInputControl) node(dialog, "tfEmail")).setText("keeper@example.company"));
        fill(dialog, row, 1, new ArrayList<>());
        // Searched as quoted text in each stored object's JSON, so only a complete stored value
        // matches.
        assertTrue(stored().stream().anyMatch(o -> o.toString().contains("\"keeper@example.company\"")));
    }

    /**
     * Choosing after a filter that hides one of the employee's warehouses must still return both
     * of them.
     */
    @Test
    @Order(6)
    void warehouseChoiceKeepsTheEmployeesWarehousesThatTheFilterHides() throws Exception {
        List<Warehouse> own = new ArrayList<>();
        for (String code : List.of("E1W", "E2W")) {
            String warehouse = "{\"id\": \"" + UUID.randomUUID() + "\", \"code\": \"" + code + "\", \"name\": \"Store\", \"is_wms\": true}";
            seed("Warehouse", warehouse);
            own.add(new ObjectMapper().readValue(warehouse, Warehouse.class));
        }
        // The employee carries only the two warehouses seeded just above.
        Employee employee = new Employee(Session.getInstance().getEmployee());
        employee.setWarehouses(own);
        WarehouseEmployeeListChoiceDialog dialog = (WarehouseEmployeeListChoiceDialog) open(
                new Object[] {WarehouseEmployeeListChoiceDialog.class, new Object[] {List.of(), employee}});
        TableView<Warehouse> table = (TableView<Warehouse>) node(dialog, "warehouseListTable");
        // The dialog marks both of the employee's warehouses as selected before the filter is
        // typed.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> table.getItems().stream().filter(Warehouse::isSelected).count() == 2);
        // The filter shows the first of the two; the second stays marked out of sight.
        robot.interact(() -> ((TextInputControl) node(dialog, "tfFilter")).setText("e1w"));
        Button choice = button(dialog, "view.choice");
        robot.interact(choice::fire);
        // Ids are sorted on both sides, so only which warehouses come back matters, not their
        // order.
        assertEquals(own.stream().map(Warehouse::getId).sorted().toList(), dialog.getWarehouses().stream().map(Warehouse::getId).sorted().toList());
    }

    /**
     * Only the contract's write permission makes tfCode editable; the consignee's does not. The
     * session employee is swapped for each case and restored in finally so later tests run as the
     * signed-in user.
     */
    @Test
    @Order(6)
    void contractIsEditableWithTheContractPermissionNotTheConsignees() throws Exception {
        Employee signedIn = Session.getInstance().getEmployee();
        List<Boolean> editable = new ArrayList<>();
        try {
            for (String name : List.of("counterparty_consignee", "counterparty_contract")) {
                EmployeePermissions write = new EmployeePermissions();
                write.setMetadataName(name);
                write.setWrite(true);
                Employee employee = new Employee(signedIn);
                // The employee gets an empty user and a single permission.
                employee.setUser(new User());
                employee.setPermissions(List.of(write));
                Session.getInstance().setEmployee(employee);
                AbstractEditDialog dialog = open(new Object[] {CounterpartyContractEditDialog.class, new Object[] {null, UUID.randomUUID(), new ArrayList<>()}});
                editable.add(!node(dialog, "tfCode").isDisabled());
                robot.interact(dialog::close);
            }
        } finally {
            Session.getInstance().setEmployee(signedIn);
        }
        // Consignee first, contract second, in the order of the loop.
        assertEquals(List.of(false, true), editable);
    }

    /**
     * Changing a step setting and then closing must ask first; answering no keeps the dialog open.
     */
    @Test
    @Order(7)
    void changedStepSettingAsksBeforeClosing() throws Exception {
        // A fresh affiliate, so the affiliate box has at least one item even if earlier tests
        // removed theirs.
        seed("Affiliate", "{\"id\": \"" + UUID.randomUUID() + "\", \"code\": \"A6\", \"name\": \"West\"}");
        AbstractEditDialog dialog = open(new Object[] {StepEditDialog.class, new Object[] {STEP}});
        ComboBox<?> affiliates = (ComboBox<?>) node(dialog, "cbAffiliate");
        ComboBox<?> warehouses = (ComboBox<?>) node(dialog, "cbWarehouse");
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> !affiliates.getItems().isEmpty());
        robot.interact(() -> affiliates.getSelectionModel().select(0));
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> !warehouses.getItems().isEmpty());
        robot.interact(() -> warehouses.getSelectionModel().select(0));
        // The warehouse's settings arrive and fill the boxes before the user changes one.
        Thread.sleep(300);
        WaitForAsyncUtils.waitForFxEvents();
        CheckBox sendToMobile = (CheckBox) node(dialog, "cbSendToMobile");
        // The checkbox is flipped from whatever the loaded settings gave it, so the value changes
        // either way.
        robot.interact(() -> sendToMobile.setSelected(!sendToMobile.isSelected()));
        Button close = button(dialog, "view.close");
        Platform.runLater(close::fire);
        WaitForAsyncUtils.waitForFxEvents();
        Optional<AlertDialog> alert = alert();
        // The alert is answered no before the assertions, so a failed assertion still leaves no
        // alert open.
        alert.ifPresent(a -> robot.interact(((Button) a.getScene().lookup("#button_no"))::fire));
        assertTrue(alert.isPresent());
        assertTrue(dialog.isShowing());
        // Closed directly, which bypasses the close button's question.
        robot.interact(dialog::close);
    }

    @Test
    @Order(8)
    void staticRouteAsksBeforeTypedTextIsLostButNotWhenUntouched() throws Exception {
        // null stands for leaving the code untouched; "R7" is typed text.
        for (String code : new String[] {null, "R7"}) {
            // The row's second element is a field id, so the constructor receives only default
            // arguments.
            AbstractEditDialog dialog = open(new Object[] {StaticRouteEditDialog.class, "tfCode"});
            if (code != null) {
                robot.interact(() -> ((TextInputControl) node(dialog, "tfCode")).setText(code));
            }
            Button close = button(dialog, "view.close");
            Platform.runLater(close::fire);
            WaitForAsyncUtils.waitForFxEvents();
            Optional<AlertDialog> alert = alert();
            // Answering yes lets the dialog close even when the question appears.
            alert.ifPresent(a -> robot.interact(((Button) a.getScene().lookup("#button_yes"))::fire));
            // String.valueOf gives "null" or "R7" as the failure message, naming the case that
            // failed.
            assertEquals(code != null, alert.isPresent(), String.valueOf(code));
            assertTrue(!dialog.isShowing());
        }
    }
}
