/*
 * Drives the whole client, launched through StandIn, against a WmsServerStub, with each test
 * relying on the screen state the test before it left. Per-test ordering via Order is required:
 * tests 1 and 2 use the login dialog, test 3 logs in, and tests 4 and 5 use the main window that
 * test 3 opened. Alerts are read and closed through alertText. The settings checks end by reading
 * the JSON settings file that StandIn.settings placed in the shared temp directory.
 */
package com.ralderia.wms.wmsclient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.stubs.WmsServerStub;
import com.ralderia.wms.wmsclient.config.MenuMetaData;
import com.ralderia.wms.wmsclient.config.MenuMetaDataCache;
import com.ralderia.wms.wmsclient.config.SerialConfig;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Settings;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.MainController;
import com.ralderia.wms.wmsclient.stage.LoginDialog;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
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
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client started through WMSClient's own start against the stand-in server, one step after
 * the other: the login dialog refuses a wrong password and an empty login, lets the right one in
 * to the main window with the whole menu tree, and the settings dialog refuses a print server
 * address that isn't http, staying open, and saves a good one to the settings file.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WMSClientStartTest {

    /**
     * Static so that the one directory created for the class holds the server data and settings
     * file for every ordered test.
     */
    @TempDir
    static Path dir;

    /**
     * Started once in startClient and stopped in stopServer; every test talks to this same server.
     */
    private static WmsServerStub stub;
    /**
     * The file the settings dialog writes to, read back by tests 4 and 5 to check what was saved.
     */
    private static Path settingsFile;
    private final FxRobot robot = new FxRobot();

    /**
     * The server must be up and the settings file written before startClient, because the client
     * reads both as it starts.
     */
    @BeforeAll
    static void startClient() throws Exception {
        stub = StandIn.start(dir);
        settingsFile = StandIn.settings(dir);
        StandIn.startClient();
    }

    @AfterAll
    static void stopServer() {
        stub.stop();
    }

    /**
     * Returns null when no LoginDialog window exists, which test 3 accepts as the dialog having
     * closed after a good login.
     */
    private LoginDialog loginDialog() {
        return (LoginDialog) Window.getWindows().stream().filter(w -> w instanceof LoginDialog).findFirst().orElse(null);
    }

    /** Waits for an alert and returns its text, closing it by its button. */
    private String alertText() throws Exception {
        // The wait is needed because the alert is opened asynchronously after the button click;
        // the OK button is then clicked so no alert is left in front of the next step.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup("#contentLabel").tryQuery().isPresent());
        String text = robot.lookup("#contentLabel").queryAs(Label.class).getText();
        robot.clickOn("#button_ok_done");
        return text;
    }

    /**
     * The fields are filled inside interact so the text is set on the FX thread, and OK is clicked
     * only afterwards so the request carries both values.
     */
    private void login(String login, String password) {
        robot.interact(() -> {
            robot.lookup("#tfLogin").queryAs(TextField.class).setText(login);
            robot.lookup("#tfPassword").queryAs(TextField.class).setText(password);
        });
        robot.clickOn("#bnOK");
    }

    @Test
    @Order(1)
    void wrongPasswordKeepsTheDialogWithTheServerMessage() throws Exception {
        // The dialog has to be open before anything is typed, or the lookups below would find no
        // fields.
        assertNotNull(loginDialog());
        login("admin", "wrong");
        // The alert text must match the translated message for the key the server returns on a
        // refused login.
        assertEquals(Translation.translate("error.login.failed"), alertText());
        assertTrue(loginDialog().isShowing());
    }

    @Test
    @Order(2)
    void emptyLoginIsRefusedByTheRestorePane() throws Exception {
        // Switching to password restore and ticking the have-code box exposes the restore OK
        // button; the login field is still empty, so the client refuses before any request.
        robot.clickOn("#rbRestorePassword");
        robot.clickOn("#cbHaveCode");
        robot.clickOn("#bnRestoreOK");
        assertEquals(Translation.translate("error.emptylogin"), alertText());
        assertTrue(loginDialog().isShowing());
        // Switching back to normal login leaves the dialog in the state test 3 types into.
        robot.clickOn("#rbNormalLogin");
    }

    @Test
    @Order(3)
    void rightPasswordOpensTheMainWindowWithEveryMenuItem() throws Exception {
        login("admin", "admin");
        // The start ends by reopening the saved tabs and connecting the update socket.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> Session.getInstance().getUpdateClientEndpoint() != null);
        assertTrue(loginDialog() == null || !loginDialog().isShowing());
        TreeView<?> tree = robot.lookup("#mainMenuTreeView").queryAs(TreeView.class);
        // The map is read with get(null), so treeItemList is a static field of MainController,
        // keyed by menu id.
        Field f = MainController.class.getDeclaredField("treeItemList");
        f.setAccessible(true);
        Map<?, ?> items = (Map<?, ?>) f.get(null);
        List<String> ids = new ArrayList<>();
        collectIds(MenuMetaDataCache.getInstance().getRootMenuMetaData(), ids);
        // Equal sizes together with the loop below show that the map holds exactly the menu ids
        // and no extra items.
        assertEquals(items.size(), ids.size());
        for (String id : ids) {
            TreeItem<?> item = (TreeItem<?>) items.get(id);
            assertNotNull(item, id);
            // Walking up to the top ancestor tells whether the item hangs in the shown tree; a
            // detached item ends at some other root.
            while (item.getParent() != null) {
                item = item.getParent();
            }
            assertTrue(item == tree.getRoot(), id + " is not in the menu");
        }
    }

    /**
     * Depth-first, adding each child before its own children; the root passed in is not added
     * itself.
     */
    private static void collectIds(MenuMetaData data, List<String> ids) {
        for (MenuMetaData child : data.getChildren()) {
            ids.add(child.getId());
            collectIds(child, ids);
        }
    }

    @Test
    @Order(4)
    void settingsDialogRefusesABadPrintServerAndSavesToTheSettingsFile() throws Exception {
        // Selecting the item is what a click on it does; the dialog waits in its own event loop.
        TreeView<Object> tree = robot.lookup("#mainMenuTreeView").queryAs(TreeView.class);
        // Only the root's direct children are searched, matched by their translated label;
        // orElseThrow fails the test if there is no settings entry.
        TreeItem<Object> item = tree.getRoot().getChildren().stream()
                .filter(i -> Translation.translate("menu.settings").equals(i.getValue())).findFirst().orElseThrow();
        // The selection is posted with runLater, not interact, so the test thread is free to look
        // for the dialog while it is open.
        Platform.runLater(() -> tree.getSelectionModel().select(item));
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup("#tfPrinterAddress").tryQuery().isPresent());
        // Waiting for pending FX events lets the dialog finish filling its fields before the text
        // is replaced.
        WaitForAsyncUtils.waitForFxEvents();
        TextField address = robot.lookup("#tfPrinterAddress").queryAs(TextField.class);
        robot.interact(() -> address.setText("ftp://nowhere"));
        robot.clickOn(Translation.translate("common.save"));
        // A non-http scheme such as ftp must be refused with this message.
        assertEquals(Translation.translate("error.settings.printeraddress"), alertText());
        WaitForAsyncUtils.waitForFxEvents();
        // The dialog window must still be showing after the refusal, so the user can correct the
        // address.
        assertTrue(address.getScene().getWindow().isShowing());
        robot.interact(() -> address.setText("http://127.0.0.1:9"));
        robot.clickOn(Translation.translate("common.save"));
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> Files.readString(settingsFile).contains("127.0.0.1:9/"));
        JsonNode saved = new ObjectMapper().readTree(settingsFile.toFile());
        assertEquals("http://127.0.0.1:9/pls/api/v0/", saved.get("print_server").asText());
        // Saving the print server must leave the locale stored as en.
        assertEquals("en", saved.get("locale").asText());
    }

    @Test
    @Order(5)
    void settingsDialogSavesAndKeepsAScannerPortThatIsNotPresentNowAndALanguageItDoesNotOffer() throws Exception {
        // A port name that no machine offers and a language the dialog lists nowhere, set in
        // Settings before the dialog opens, so the dialog starts from them.
        SerialConfig unplugged = new SerialConfig();
        unplugged.setPortName("ttyUnplugged");
        unplugged.setBaudRate(9600);
        Settings.getInstance().setScannerConfig(unplugged);
        Settings.getInstance().setLanguage("en-US");
        TreeView<Object> tree = robot.lookup("#mainMenuTreeView").queryAs(TreeView.class);
        TreeItem<Object> item = tree.getRoot().getChildren().stream()
                .filter(i -> Translation.translate("menu.settings").equals(i.getValue())).findFirst().orElseThrow();
        Platform.runLater(() -> {
            // The item is still selected from test 4; clearing first makes selecting it again a
            // new selection.
            tree.getSelectionModel().clearSelection();
            tree.getSelectionModel().select(item);
        });
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup("#tfPrinterAddress").tryQuery().isPresent());
        WaitForAsyncUtils.waitForFxEvents();
        // Saving without touching any field has to write the unavailable port and the unlisted
        // language back unchanged.
        robot.clickOn(Translation.translate("common.save"));
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> Files.readString(settingsFile).contains("ttyUnplugged"));
        JsonNode saved = new ObjectMapper().readTree(settingsFile.toFile());
        // The baud rate is checked under scanner_config, next to the port name the wait above
        // found.
        assertEquals(9600, saved.get("scanner_config").get("baud_rate").asInt());
        assertEquals("en-US", saved.get("language").asText());
    }
}
