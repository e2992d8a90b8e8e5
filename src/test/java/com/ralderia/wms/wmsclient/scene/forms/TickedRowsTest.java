/*
 * Drives two list screens of a signed-in client with TestFX, ticking table rows and then checking
 * what the stub server stores. The class-wide setup starts the stub, then the client, then a
 * sign-in, and seeds the records both tests read. Each test opens its form, waits for the server's
 * rows to fill a table, ticks those rows with tick and presses the screen's action. It then polls
 * the stub's store until the expected record appears. Store reads are made inside a block
 * synchronized on the stub and copy the values out before they are filtered.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.stubs.WmsServerStub;
import com.ralderia.wms.wmsclient.StandIn;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;
import com.ralderia.wms.wmsclient.stage.ProductEditDialog;
import com.ralderia.wms.wmsclient.stage.ProductListChoiceDialog;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.controlsfx.control.CheckComboBox;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Screens whose actions work on the rows the user ticks in their table, opened from the menu of
 * a client signed in to the stand-in server.
 */
class TickedRowsTest {

    @TempDir
    static Path dir;

    private static WmsServerStub stub;
    /**
     * Id of the seeded entity; the movement test picks out its own assignment by matching this id
     * under start_entity.
     */
    private static final String ENTITY = UUID.randomUUID().toString();
    private final FxRobot robot = new FxRobot();

    @BeforeAll
    static void signIn() throws Exception {
        // The server comes up first, then the client, then the sign-in, and every seed below goes
        // into the stub returned here.
        stub = StandIn.start(dir);
        StandIn.startClient();
        StandIn.signIn();
        // One affiliate and one warehouse, which the movements screen checks by itself.
        seed("Affiliate", "{\"id\": \"" + UUID.randomUUID() + "\", \"code\": \"A1\", \"name\": \"North\"}");
        seed("Warehouse", "{\"id\": \"" + UUID.randomUUID() + "\", \"code\": \"W1\", \"name\": \"Main\", \"is_wms\": true}");
        // A single entity item with quantity 5 on ENTITY, which is the one row the between-areas
        // table is expected to show.
        seed("EntityItem", "{\"id\": \"" + UUID.randomUUID() + "\", \"quantity\": 5, \"entity\": {\"id\": \"" + ENTITY + "\", \"code\": \"E1\"}}");
        // The product set editor's unit box waits for a loaded unit before its first entry is
        // selected, so one unit must exist.
        seed("Unit", "{\"id\": \"" + UUID.randomUUID() + "\", \"unit_name\": \"pcs\"}");
        // Two products, so that the choice dialog lists exactly two rows and the saved set can be
        // checked for two entries.
        seed("Product", "{\"id\": \"" + UUID.randomUUID() + "\", \"code\": \"P1\", \"name\": \"Bread\"}");
        seed("Product", "{\"id\": \"" + UUID.randomUUID() + "\", \"code\": \"P2\", \"name\": \"Milk\"}");
    }

    @AfterAll
    static void stopServer() {
        stub.stop();
    }

    /**
     * Parses the JSON text into a tree and passes it to StandIn.seed under the given type name; a
     * malformed string throws here and fails the setup.
     */
    private static void seed(String type, String json) throws Exception {
        StandIn.seed(stub, type, new ObjectMapper().readTree(json));
    }

    /**
     * Returns a copy of every stored record of the type, or an empty list when the type has none,
     * so callers can stream it after the lock is released.
     */
    private static List<JsonNode> stored(String type) throws Exception {
        synchronized (stub) {
            return new ArrayList<>(StandIn.store(stub).getOrDefault(type, Map.of()).values());
        }
    }

    private <T extends Node> T node(Parent root, String id) {
        return robot.from(root).lookup(id).query();
    }

    /**
     * Compares each button's text with the translated key, so the lookup follows the client's
     * active language rather than a fixed label.
     */
    private Button button(Parent root, String key) {
        return robot.from(root).lookup((Node n) -> n instanceof Button && Translation.translate(key).equals(((Button) n).getText())).query();
    }

    /**
     * Waits up to ten seconds for a window of the given class to open, then returns the scene root
     * of the first such window found.
     */
    private Parent window(Class<? extends Window> type) throws Exception {
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> Window.getWindows().stream().anyMatch(type::isInstance));
        return Window.getWindows().stream().filter(type::isInstance).findFirst().orElseThrow().getScene().getRoot();
    }

    /** Clicks the check box of each row in the table. */
    private void tick(ModelTable<?> table, List<?> rows) {
        // The table draws its cells on the next pulse.
        WaitForAsyncUtils.waitForFxEvents();
        // Each row item is matched by identity, so the clicked check box is the one whose table
        // row holds exactly that object.
        for (Object row : rows) {
            robot.clickOn(robot.from(table).lookup((Node n) -> n instanceof CheckBox && n.getParent() instanceof TableCell
                    && ((TableCell<?, ?>) n.getParent()).getTableRow().getItem() == row).queryAs(CheckBox.class));
        }
    }

    @Test
    void aTickedMovementBetweenAreasIsConfirmed() throws Exception {
        // openForm returns the form's tab, and its content is the root node that every lookup in
        // this test starts from.
        Parent screen = (Parent) StandIn.openForm(IntrawarehouseMovementsListForm.class).getContent();
        CheckComboBox<?> warehouses = node(screen, "#cbWarehouse");
        // Waits for the form to check the seeded warehouse by itself before Search is pressed.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !warehouses.getCheckModel().getCheckedItems().isEmpty());
        robot.clickOn(button(screen, "view.search"));
        TabPane tabs = node(screen, "#tabPane");
        // Index 1 is the tab holding the between-areas table; interact runs the selection on the
        // FX thread.
        robot.interact(() -> tabs.getSelectionModel().select(1));
        ModelTable<EntityItem> table = node(screen, "#tblStoragePlacesMovementsBetweenAreas");
        // One row is expected, the single seeded entity item.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> table.getItems().size() == 1);
        // Where the row goes, as its move dialog (a double click on the row) sets it.
        table.getItems().get(0).setMovementPickListItem(new PickListItem());
        tick(table, table.getItems());
        robot.clickOn((Node) node(screen, "#bnConfirmMovementsBetweenAreas"));
        // Passes once an Assignment whose start_entity id equals ENTITY is stored; records without
        // that path do not throw, they simply fail the match.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> stored("Assignment").stream()
                .anyMatch(a -> ENTITY.equals(a.path("start_entity").path("id").asText())));
    }

    @Test
    void twoTickedProductsMakeASetThatIsSaved() throws Exception {
        Parent screen = (Parent) StandIn.openForm(ProductSpecListForm.class).getContent();
        robot.clickOn((Node) node(screen, "#bnAdd"));
        // Add opens the set editor as a separate window, which is found by its class.
        Parent set = window(ProductEditDialog.class);
        ComboBox<?> unit = node(set, "#cbUnit");
        // Units arrive from the server asynchronously, so selecting before the list fills would
        // select nothing.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> !unit.getItems().isEmpty());
        // All three changes are made in one FX-thread call; the unit box takes its first loaded
        // entry.
        robot.interact(() -> {
            ((TextField) node(set, "#tfCode")).setText("S1");
            ((TextField) node(set, "#tfName")).setText("Breakfast");
            unit.getSelectionModel().select(0);
        });
        robot.clickOn((Node) node(set, "#bnAddProduct"));
        // The product choice dialog is another window, opened from the set editor's add-product
        // button.
        Parent choice = window(ProductListChoiceDialog.class);
        ModelTable<?> products = node(choice, "#productListTable");
        // Both seeded products are expected before ticking.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> products.getItems().size() == 2);
        tick(products, products.getItems());
        // view.choice is the translation key of the button that hands the ticked products back to
        // the set editor.
        robot.clickOn(button(choice, "view.choice"));
        robot.clickOn((Node) node(set, "#bnSave"));
        // Passes once a Product with code S1 is stored whose spec.products array holds two
        // entries, one for each ticked product.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> stored("Product").stream()
                .anyMatch(p -> "S1".equals(p.path("code").asText()) && p.path("spec").path("products").size() == 2));
    }
}
