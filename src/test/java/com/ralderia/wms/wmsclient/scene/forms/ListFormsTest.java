/*
 * Opens the client's list screens through a real MainController on a stage, signed in to a
 * WmsServerStub. Rows built by filled are seeded into the stub, then shows checks whether a
 * screen's table fields hold them. search, closeDialogs and doubleClickFirstRow do what a user
 * does on screen. Tests share the stage, controller and server data, and most begin by closing
 * every tab. The first test walks every menu form and gathers failures instead of stopping at the
 * first.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.common.model.AssignmentAreasSettings;
import com.ralderia.wms.common.model.DeliveryZone;
import com.ralderia.wms.common.model.DocOrderInvoice;
import com.ralderia.wms.common.model.DocOrderInvoiceExpense;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.Step;
import com.ralderia.wms.common.model.StorageArea;
import com.ralderia.wms.common.model.TareType;
import com.ralderia.wms.common.model.User;
import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.common.model.Workflow;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.stubs.WmsServerStub;
import com.ralderia.wms.wmsclient.StandIn;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.DocOrderInvoiceListController;
import com.ralderia.wms.wmsclient.controller.MainController;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;
import com.ralderia.wms.wmsclient.net.request.AuthRequest;
import com.ralderia.wms.wmsclient.net.request.GetEmployeeRequest;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.scene.widgets.SearchableTablePane;
import com.ralderia.wms.wmsclient.stage.PlacementHistoryViewDialog;
import com.ralderia.wms.wmsclient.stage.StepEditDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.stage.Window;

import org.controlsfx.control.CheckComboBox;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import static com.ralderia.wms.wmsclient.StandIn.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The list screens of the menu, opened through MainController in a client signed in to the
 * stand-in server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ListFormsTest {

    /**
     * Static because the stub is started in a static BeforeAll and keeps its data in this
     * directory.
     */
    @TempDir
    static Path dir;

    /**
     * Shared by every test; rows seeded by one test stay in it for the tests after.
     */
    private static WmsServerStub stub;
    /**
     * The controller loaded from mainview.fxml in signIn; its owner window is how closeDialogs
     * tells the main window from dialogs.
     */
    private static MainController main;
    private static final FxRobot robot = new FxRobot();

    @BeforeAll
    static void signIn() throws Exception {
        // The three steps are in the order the login dialog runs them, and the metadata load is
        // asynchronous, so the wait for isLoaded is needed before any form is built.
        stub = StandIn.start(dir);
        // As the login dialog does: the user, then its employee, then the metadata.
        User user = ((ServerResponse<User>) call(r -> new AuthRequest("admin", "admin", r, "auth")).data).getData();
        Session.getInstance().setUser(user);
        Session.getInstance().setEmployee((Employee) call(r -> new GetEmployeeRequest(user.getEmployeeId(), r, "employee")).data);
        ModelMetaDataCache.getInstance().loadFromDB();
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> ModelMetaDataCache.getInstance().isLoaded());

        // Turned off so an exception thrown on the FX thread by one screen does not resurface in a
        // later waitFor and fail unrelated checks.
        WaitForAsyncUtils.autoCheckException = false;
        // Affiliates, warehouses and products are seeded first so that the filter boxes of the
        // screens have items to check.
        seed(Affiliate.class);
        seed(Warehouse.class);
        seed(Product.class);
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupStage(stage -> {
            FXMLLoader loader = new FXMLLoader(ListFormsTest.class.getResource("/fxml/mainview.fxml"), Translation.getBundle());
            try {
                stage.setScene(new Scene((Parent) loader.load(), 1200, 800));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            stage.show();
            main = loader.getController();
            // Reopening saved tabs completes the start the way the client does it after login.
            main.reopenSavedTabs();
        });
    }

    @AfterAll
    static void stopServer() {
        stub.stop();
    }

    /** The tables of the view that the controller holds. */
    private static List<Field> tables(Class<?> controller) {
        List<Field> tables = new ArrayList<>();
        for (Field f : controller.getDeclaredFields()) {
            if (f.isAnnotationPresent(FXML.class) && (TableView.class.isAssignableFrom(f.getType()) || f.getType() == SearchableTablePane.class)) {
                f.setAccessible(true);
                tables.add(f);
            }
        }
        return tables;
    }

    /** A model object with every property set, its own models three levels down. */
    private static Object filled(Class<?> type, int depth) throws Exception {
        if (type == String.class) return "1";
        if (type == UUID.class) return UUID.randomUUID();
        if (type == int.class || type == Integer.class) return 1;
        if (type == long.class || type == Long.class) return 1L;
        if (type == double.class || type == Double.class) return 1.0;
        if (type == float.class || type == Float.class) return 1.0f;
        if (type == short.class || type == Short.class) return (short) 1;
        if (type == BigDecimal.class) return BigDecimal.ONE;
        if (type == LocalDate.class) return LocalDate.now();
        if (type == LocalDateTime.class) return LocalDateTime.now();
        if (type.isEnum()) return type.getEnumConstants()[0];
        // Types outside the project, such as lists, and interfaces give null, so their setters are
        // skipped below.
        if (depth == 0 || !type.getName().startsWith("com.ralderia.wms.") || type.isInterface()) return null;
        // A public no-argument constructor is needed; without one the call throws and the caller's
        // test fails.
        Object o = type.getConstructor().newInstance();
        for (Method m : type.getMethods()) {
            // Every public one-argument method named set is called, including inherited ones,
            // since getMethods is used.
            if (m.getName().startsWith("set") && m.getParameterCount() == 1) {
                Object value = filled(m.getParameterTypes()[0], depth - 1);
                if (value != null) m.invoke(o, value);
            }
        }
        return o;
    }

    private static JsonNode seed(Class<?> model) throws Exception {
        JsonNode row = new ObjectMapper().valueToTree(filled(model, 4));
        // A class named ClientX whose superclass is X is stored under X, the name the server lists
        // its rows by.
        Class<?> type = model.getSimpleName().equals("Client" + model.getSuperclass().getSimpleName()) ? model.getSuperclass() : model;
        StandIn.seed(stub, type.getSimpleName(), row);
        return row;
    }

    /**
     * A row counts as shown when its id matches the seeded id, or, for rows without an id, when
     * its whole JSON is equal; each table field of the controller is searched.
     */
    private static boolean shows(Object controller, List<Field> tables, JsonNode seeded) throws Exception {
        for (Field table : tables) {
            Object view = table.get(controller);
            for (Object row : view instanceof TableView ? ((TableView<?>) view).getItems() : ((SearchableTablePane<?>) view).getItems()) {
                JsonNode shown = new ObjectMapper().valueToTree(row);
                if (seeded.has("id") ? seeded.get("id").equals(shown.get("id")) : seeded.equals(shown)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unchecked cast: the caller's target type decides what the node is taken as.
     */
    private static <T extends Node> T node(ContentTab form, String id) {
        return (T) robot.from(form.getContent()).lookup(id).query();
    }

    /** Closes the windows that the screens opened, returning their text. */
    private static List<String> closeDialogs() {
        List<String> texts = new ArrayList<>();
        // A copy of the window list is iterated because hiding a window removes it from
        // getWindows.
        for (Window w : new ArrayList<>(Window.getWindows())) {
            if (w != main.getOwnerWindow()) {
                // Only windows that have a contentLabel, the alerts, add text; other dialogs are
                // hidden silently.
                robot.from(w.getScene().getRoot()).lookup("#contentLabel").tryQueryAs(Label.class).ifPresent(l -> texts.add(l.getText()));
                robot.interact(w::hide);
            }
        }
        return texts;
    }

    /**
     * What a user does on a screen that shows its rows on its search button: checks all the
     * affiliates and warehouses, gives a product article where one is asked, and searches.
     */
    private static void search(ContentTab form) throws Exception {
        // A box that gets no items within 2 seconds is skipped, since there is nothing to check in
        // it.
        for (CheckComboBox<?> choice : robot.from(form.getContent()).lookup((Node n) -> n instanceof CheckComboBox).queryAllAs(CheckComboBox.class)) {
            try {
                WaitForAsyncUtils.waitFor(2, TimeUnit.SECONDS, () -> !choice.getItems().isEmpty());
            } catch (TimeoutException empty) {
                continue;
            }
            robot.interact(() -> {
                choice.getCheckModel().checkAll();
                // Firing ON_HIDDEN does what closing the popup does after a user checks items,
                // which is when the screen reacts to the checks.
                Event.fireEvent(choice, new Event(ComboBox.ON_HIDDEN));
            });
            // The next box reloads from this one.
            Thread.sleep(500);
        }
        // The replenishment screen searches by the article of a product.
        robot.from(form.getContent()).lookup("#tfProductArticuleNumber").tryQueryAs(TextField.class).ifPresent(t -> t.setText("1"));
        // Every button labelled with the translated search text is fired, each posted with
        // runLater and followed by a wait for the FX queue.
        for (Button b : robot.from(form.getContent()).lookup(".button").queryAllAs(Button.class)) {
            if (Translation.translate("view.search").equals(b.getText())) {
                Platform.runLater(b::fire);
                WaitForAsyncUtils.waitForFxEvents();
            }
        }
    }

    @Test
    @Order(1)
    void everyMenuFormOpensAndShowsTheServersRows() throws Exception {
        // Maps each form class reached from the menu to its tree item.
        Map<Class<?>, TreeItem<?>> forms = StandIn.menuForms();
        List<String> failures = new ArrayList<>();
        for (Map.Entry<Class<?>, TreeItem<?>> e : forms.entrySet()) {
            String name = e.getKey().getSimpleName();
            // When FORMS is set, only forms whose simple name occurs in it are run.
            if (System.getenv("FORMS") != null && !System.getenv("FORMS").contains(name)) continue;
            try {
                List<Field> tables = tables(e.getKey().getDeclaredField("controller").getType());
                // The model is the first type argument of the first table's declared type, so a
                // ModelTable of Warehouse seeds a Warehouse.
                Class<?> model = (Class<?>) ((ParameterizedType) tables.get(0).getGenericType()).getActualTypeArguments()[0];
                // These lists ask for the expense kind of invoice.
                model = e.getKey().getDeclaredField("controller").getType() == DocOrderInvoiceListController.class ? DocOrderInvoiceExpense.class : model;
                JsonNode row = seed(model);
                ContentTab form = StandIn.openForm(e.getKey());
                search(form);
                WaitForAsyncUtils.waitFor(4, TimeUnit.SECONDS, () -> shows(form.getController(), tables, row));
            } catch (Throwable t) {
                failures.add(name + ": " + t);
            }
            // Any alert left open by a form is counted as a failure with its text.
            closeDialogs().forEach(text -> failures.add(name + ": " + text));
            robot.interact(() -> main.handleCloseAllClick(null));
        }
        // Comparing with an empty list makes the failure message list every form that failed.
        assertEquals(List.of(), failures);
    }

    @Test
    void aSavedFilterComesBackWhenTheListOpensAgain() throws Exception {
        robot.interact(() -> main.handleCloseAllClick(null));
        ContentTab form = StandIn.openForm(StorageAreaListForm.class);
        robot.interact(() -> ((TextField) node(form, "#tfCode")).setText("A7"));
        robot.interact(() -> ((Button) node(form, "#bnSaveFilter")).fire());
        // A second window is the confirmation that the filter was saved.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> Window.getWindows().size() > 1);
        // The confirmation must be the only alert and carry the success text.
        assertEquals(List.of(Translation.translate("common.savefilter.success")), closeDialogs());
        robot.interact(() -> main.handleCloseAllClick(null));
        ContentTab again = StandIn.openForm(StorageAreaListForm.class);
        // Reopening after all tabs were closed must restore A7 into the code field.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> "A7".equals(((TextField) node(again, "#tfCode")).getText()));
    }

    @Test
    void theFilterStillNarrowsTheListAfterItsSettingsAreSaved() throws Exception {
        robot.interact(() -> main.handleCloseAllClick(null));
        ContentTab form = StandIn.openForm(AffiliateListForm.class);
        ModelTable<?> table = node(form, "#affiliateListTable");
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> !table.getItems().isEmpty());
        Button settings = robot.from(form.getContent()).lookup(".button").queryAllAs(Button.class).stream()
                .filter(b -> Translation.translate("view.listsettings").equals(b.getText())).findFirst().orElseThrow();
        // Posted with runLater so the test thread does not wait for fire to return while the
        // settings dialog is open.
        Platform.runLater(settings::fire);
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> Window.getWindows().size() > 1);
        // The first window other than the main one is the settings dialog just opened.
        Window dialog = Window.getWindows().stream().filter(w -> w != main.getOwnerWindow()).findFirst().orElseThrow();
        Platform.runLater(robot.from(dialog.getScene().getRoot()).lookup(".button").queryAllAs(Button.class).stream()
                .filter(b -> Translation.translate("common.save").equals(b.getText())).findFirst().orElseThrow()::fire);
        // The dialog closing shows the save went through before the filter is used.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> !dialog.isShowing());
        robot.interact(() -> ((TextField) node(form, "#tfFilter")).setText("no such affiliate"));
        // Checked right after setText, so the table must already be narrowed when the text
        // changes.
        assertTrue(table.getItems().isEmpty());
    }

    @Test
    void anAffiliateWithoutATypeIsFoundByItsCode() throws Exception {
        // The affiliate dialog saves an affiliate whose type is left empty.
        String id = UUID.randomUUID().toString();
        // Seeded as raw JSON with only id, code and name, so no type field is present at all.
        StandIn.seed(stub, "Affiliate", new ObjectMapper().readTree("{\"id\": \"" + id + "\", \"code\": \"A9\", \"name\": \"Typeless\"}"));
        try {
            robot.interact(() -> main.handleCloseAllClick(null));
            ContentTab form = StandIn.openForm(AffiliateListForm.class);
            ModelTable<?> table = node(form, "#affiliateListTable");
            // More than one row means both this affiliate and the one from signIn are listed
            // before filtering.
            WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> table.getItems().size() > 1);
            // Lower-case a9 must still find the code A9.
            robot.interact(() -> ((TextField) node(form, "#tfFilter")).setText("a9"));
            // The list is asked for twice; the second answer may still replace the rows.
            WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> table.getItems().size() == 1);
        } finally {
            // The row is removed in finally, holding the stub's monitor, so later tests never list
            // it even when a wait above failed.
            synchronized (stub) {
                StandIn.store(stub).get("Affiliate").remove(id);
            }
        }
    }

    @Test
    void theWritingOffSearchSendsTheTareFilters() throws Exception {
        // A tare type is seeded so the tare type box has an item to select.
        seed(TareType.class);
        robot.interact(() -> main.handleCloseAllClick(null));
        ContentTab form = StandIn.openForm(HistoryWritingOffListForm.class);
        ComboBox<TareType> tareTypes = node(form, "#cbTareType");
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> !tareTypes.getItems().isEmpty());
        robot.interact(() -> {
            tareTypes.getSelectionModel().select(0);
            ((CheckBox) node(form, "#cbProductExists")).setSelected(true);
            ((CheckBox) node(form, "#cbTareExists")).setSelected(true);
        });
        // The list's filter, seen on its way to the server.
        Field api = RetrofitHelper.class.getDeclaredField("appApi");
        api.setAccessible(true);
        API server = RetrofitHelper.getInstance().getApi();
        CompletableFuture<Map<String, Object>> sent = new CompletableFuture<>();
        api.set(RetrofitHelper.getInstance(), Proxy.newProxyInstance(API.class.getClassLoader(), new Class<?>[] {API.class}, (proxy, m, args) -> {
            if (m.getName().equals("postDocOrderInvoiceExpenseList")) {
                sent.complete(((FilteredTableRequest) args[1]).getFilterMap());
            }
            return m.invoke(server, args);
        }));
        Map<String, Object> filter;
        try {
            search(form);
            filter = sent.get(5, TimeUnit.SECONDS);
        } finally {
            // The real API is put back in finally so later tests run against it even if the search
            // failed.
            api.set(RetrofitHelper.getInstance(), server);
        }
        // The filter must hold the selected tare type's id and true for both boxes, in the key
        // order listed.
        assertEquals(Arrays.asList(tareTypes.getValue().getId(), true, true), Stream.of("tareTypeId", "productExists", "tareExists").map(filter::get).toList());
    }

    @Test
    void scrollingToTheEndAsksTheServerForTheNextPage() throws Exception {
        // 150 employees plus the ones already stored in the stub, more than one page holds.
        for (int i = 0; i < 150; i++) {
            seed(Employee.class);
        }
        robot.interact(() -> main.handleCloseAllClick(null));
        ContentTab form = StandIn.openForm(EmployeeListForm.class);
        ModelTable<?> table = node(form, "#employeeListTable");
        // The first page holds exactly 100 rows.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> table.getItems().size() == 100);
        robot.interact(() -> table.getScrollBar().setValue(1.0));
        // Moving the scroll bar to its end must load the next page, bringing the count past the
        // 150 seeded here.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> table.getItems().size() > 150);
    }

    @Test
    void anUpdateOfItsObjectNameReloadsTheList() throws Exception {
        robot.interact(() -> main.handleCloseAllClick(null));
        ContentTab form = StandIn.openForm(WarehouseListForm.class);
        ModelTable<?> table = node(form, "#warehouseListTable");
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> !table.getItems().isEmpty());
        // Seeded after the list loaded, so it shows only after a reload.
        JsonNode added = seed(Warehouse.class);
        robot.interact(() -> main.refreshData("product"));
        // After an update for product, half a second passes and the new warehouse must still be
        // missing.
        Thread.sleep(500);
        assertFalse(shows(form.getController(), tables(form.getController().getClass()), added));
        // An update naming warehouse is the one that must reload this list.
        robot.interact(() -> main.refreshData("warehouse"));
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> shows(form.getController(), tables(form.getController().getClass()), added));
    }

    @Test
    void anUpdateReloadsTheSearchedListWithAreasChecked() throws Exception {
        // A storage area is seeded so the area box has an item for search to check.
        seed(ClientStorageArea.class);
        JsonNode first = seed(AssignmentAreasSettings.class);
        robot.interact(() -> main.handleCloseAllClick(null));
        ContentTab form = StandIn.openForm(AssignmentAreasSettingsListForm.class);
        List<Field> tables = tables(form.getController().getClass());
        search(form);
        // The list must show the first row after searching, before any update.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> shows(form.getController(), tables, first));
        JsonNode added = seed(AssignmentAreasSettings.class);
        // The update must reload the list with the filters that the search above checked, bringing
        // in the row added afterwards.
        robot.interact(() -> main.refreshData("warehouse"));
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> shows(form.getController(), tables, added));
    }

    /** Double-clicks the table's first row, as a user opens it, and waits for a dialog. */
    private static void doubleClickFirstRow(ModelTable<?> table) throws Exception {
        // Only rows with an item are waited for and clicked, since empty rows fill the rest of the
        // table.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> robot.from(table).lookup((TableRow<?> r) -> r.getItem() != null).tryQuery().isPresent());
        robot.doubleClickOn(robot.from(table).lookup((TableRow<?> r) -> r.getItem() != null).<Node>query());
        // A second window means the row opened a dialog.
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> Window.getWindows().size() > 1);
    }

    @Test
    void aDoubleClickedWorkflowStepOpensItsDialog() throws Exception {
        seed(Workflow.class);
        // A step is seeded with the workflow so the step table has a row.
        seed(Step.class);
        robot.interact(() -> main.handleCloseAllClick(null));
        ContentTab form = StandIn.openForm(WorkflowListForm.class);
        doubleClickFirstRow(node(form, "#stepModelTable"));
        assertTrue(Window.getWindows().stream().anyMatch(w -> w instanceof StepEditDialog));
        closeDialogs();
    }

    @Test
    void aDoubleClickedPlacementOpensItsDialog() throws Exception {
        seed(DocOrderInvoice.class);
        robot.interact(() -> main.handleCloseAllClick(null));
        ContentTab form = StandIn.openForm(PlacementHistoryListForm.class);
        // The placement list fills only after its search, so it runs before the double click.
        search(form);
        doubleClickFirstRow(node(form, "#docOrderInvoiceListTable"));
        assertTrue(Window.getWindows().stream().anyMatch(w -> w instanceof PlacementHistoryViewDialog));
        closeDialogs();
    }

    @Test
    void theTareMovementsExportWritesItsFile() throws Exception {
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // The files present before the export, so only a new file is counted.
        List<File> before = List.of(tmp.listFiles());
        robot.interact(() -> main.handleCloseAllClick(null));
        ContentTab form = StandIn.openForm(IntrawarehouseMovementsTareListForm.class);
        Platform.runLater(((Button) node(form, "#bnExportTarePlaceMovementsBetweenAreas"))::fire);
        // The file is written before the desktop is asked to open it, which fails headless.
        WaitForAsyncUtils.waitForFxEvents();
        // A file counts only if it has the export's name prefix and was not there before.
        File[] written = tmp.listFiles(f -> f.getName().startsWith("TarePlacesMovementsBetweenAreas") && !before.contains(f));
        assertEquals(1, written.length);
        // The file is deleted so later runs start without it; delete must succeed.
        assertTrue(written[0].delete());
    }

    @Test
    void aBracketInTheFilterTextIsMatchedAsItself() throws Exception {
        seed(DeliveryZone.class);
        robot.interact(() -> main.handleCloseAllClick(null));
        ContentTab form = StandIn.openForm(DeliveryZoneListForm.class);
        ModelTable<?> table = node(form, "#deliveryZoneListTable");
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> !table.getItems().isEmpty());
        // The seeded zone's strings are all "1", so a filter of [ matches no row when it is taken
        // as a plain character.
        robot.interact(() -> ((TextField) node(form, "#tfFilter")).setText("["));
        assertTrue(table.getItems().isEmpty());
    }

    @Test
    void clearingTheFilterUnchecksTheAreaOfAnUncheckedWarehouse() throws Exception {
        robot.interact(() -> main.handleCloseAllClick(null));
        ContentTab form = StandIn.openForm(ReserveRequestsListForm.class);
        CheckComboBox<Affiliate> affiliates = node(form, "#cbAffiliate");
        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> !affiliates.getItems().isEmpty());
        // The pause and the wait let the boxes finish loading from the server, so nothing
        // overwrites the items set below.
        Thread.sleep(500);
        WaitForAsyncUtils.waitForFxEvents();
        // One affiliate, two warehouses, the one checked holding a single area, checked with it.
        CheckComboBox<Warehouse> warehouses = node(form, "#cbWarehouse");
        CheckComboBox<StorageArea> areas = node(form, "#cbArea");
        robot.interact(() -> {
            // One affiliate and two warehouses, only the first checked, and one area checked.
            affiliates.getItems().setAll(new Affiliate());
            affiliates.getCheckModel().check(0);
            warehouses.getItems().setAll(new Warehouse(), new Warehouse());
            warehouses.getCheckModel().check(0);
            areas.getItems().setAll(new StorageArea());
            areas.getCheckModel().check(0);
        });
        Button clear = robot.from(form.getContent()).lookup(".button").queryAllAs(Button.class).stream()
                .filter(b -> Translation.translate("view.clearfilter").equals(b.getText())).findFirst().orElseThrow();
        // Clearing must uncheck the warehouse and the area together.
        robot.interact(clear::fire);
        assertTrue(warehouses.getCheckModel().getCheckedItems().isEmpty());
        assertTrue(areas.getCheckModel().getCheckedItems().isEmpty());
    }
}
