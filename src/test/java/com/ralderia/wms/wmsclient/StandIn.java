package com.ralderia.wms.wmsclient;

import com.fasterxml.jackson.databind.JsonNode;
import com.ralderia.wms.stubs.WmsServerStub;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Settings;
import com.ralderia.wms.wmsclient.controller.MainController;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.NetworkRequest;
import com.ralderia.wms.wmsclient.scene.forms.ContentTab;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Window;

import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the tests share: the WMS server stand-in of stubs/ on free loopback ports with its own
 * user file, the client pointed at it by stubs/settings.json, signed in, and the stand-in's store.
 */
public final class StandIn {

    private StandIn() {
    }

    /** What one request handed to its callback. */
    public static class Reply implements NetworkCallback<Object> {
        final CountDownLatch done = new CountDownLatch(1);
        public Object data;
        public int code;
        public Exception error;

        public void responseDone(Object data, String reqKey) {
            this.data = data;
            done.countDown();
        }

        public void responseError(int code, Exception e, String reqKey) {
            this.code = code;
            this.error = e;
            done.countDown();
        }
    }

    /** Sends the request that is made for a reply and waits for that reply. */
    public static Reply call(Function<Reply, NetworkRequest<?>> request) throws InterruptedException {
        Reply reply = new Reply();
        request.apply(reply).makeRequest();
        assertTrue(reply.done.await(10, TimeUnit.SECONDS));
        return reply;
    }

    /**
     * Starts the stand-in with stubs/users.json (admin, password admin), trusts its certificate
     * (the update socket speaks TLS alone; RetrofitHelper reads the same trust store) and loads
     * stubs/settings.json pointed at its ports as dir/settings.json.
     */
    public static WmsServerStub start(Path dir) throws Exception {
        WmsServerStub stub = new WmsServerStub(Path.of("stubs/users.json"), dir.resolve("prints"));
        int port = stub.start(0, 0, keystore(dir));
        System.setProperty("javax.net.ssl.trustStore", keystore(dir).toString());
        System.setProperty("javax.net.ssl.trustStorePassword", WmsServerStub.KEYSTORE_PASSWORD);
        Files.writeString(settings(dir), Files.readString(Path.of("stubs/settings.json")).replace("127.0.0.1:8080", "127.0.0.1:" + port)
                .replace("127.0.0.1:8443", "127.0.0.1:" + stub.getSslPort()));
        Settings.getInstance(settings(dir).toString());
        return stub;
    }

    /**
     * Starts a second stand-in as the print service, so that a label is seen to reach that service
     * (its files go to dir/labels), and points the client's print server at it.
     */
    public static WmsServerStub startPrintService(Path dir) throws Exception {
        WmsServerStub printService = new WmsServerStub(Path.of("stubs/users.json"), dir.resolve("labels"));
        Settings.getInstance().setPrintServerUrl("http://127.0.0.1:" + printService.start(0, 0, keystore(dir)) + WmsServerStub.PRINT_BASE);
        return printService;
    }

    public static Path keystore(Path dir) {
        return dir.resolve("localhost.p12");
    }

    public static Path settings(Path dir) {
        return dir.resolve("settings.json");
    }

    /** Starts WMSClient as its main does: the login dialog shows. */
    public static void startClient() throws Exception {
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(WMSClient.class);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Signs in through the login dialog as the stand-in's admin; returns the main window. */
    public static Window signIn() throws Exception {
        FxRobot robot = new FxRobot();
        robot.interact(() -> {
            robot.lookup("#tfLogin").queryAs(TextField.class).setText("admin");
            robot.lookup("#tfPassword").queryAs(TextField.class).setText("admin");
        });
        robot.clickOn("#bnOK");
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> Session.getInstance().getUpdateClientEndpoint() != null);
        return robot.lookup("#mainMenuTreeView").query().getScene().getWindow();
    }

    /** The menu items of the signed-in main window, by the list form that each opens. */
    @SuppressWarnings("unchecked")
    public static Map<Class<?>, TreeItem<?>> menuForms() throws Exception {
        Field f = MainController.class.getDeclaredField("listFormsTreeItems");
        f.setAccessible(true);
        return (Map<Class<?>, TreeItem<?>>) f.get(null);
    }

    /** Clicks the form's menu item, as the user does, and returns the tab that it opens. */
    @SuppressWarnings("unchecked")
    public static ContentTab openForm(Class<?> formClass) throws Exception {
        FxRobot robot = new FxRobot();
        TreeView<Object> tree = robot.lookup("#mainMenuTreeView").queryAs(TreeView.class);
        TreeItem<Object> item = (TreeItem<Object>) menuForms().get(formClass);
        robot.interact(() -> tree.getSelectionModel().select(item));
        ContentTab form = (ContentTab) robot.lookup("#mainTabPane").queryAs(TabPane.class).getSelectionModel().getSelectedItem();
        assertEquals(formClass, form.getClass());
        return form;
    }

    /** The stand-in's store: the JSON objects of each model type by their id. */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, JsonNode>> store(WmsServerStub stub) throws Exception {
        Field f = WmsServerStub.class.getDeclaredField("store");
        f.setAccessible(true);
        return (Map<String, Map<String, JsonNode>>) f.get(stub);
    }

    /** Puts an object into the stand-in's store as the server would hold it: by its id, or a new key. */
    public static void seed(WmsServerStub stub, String type, JsonNode object) throws Exception {
        synchronized (stub) {
            store(stub).computeIfAbsent(type, t -> new LinkedHashMap<>()).put(object.path("id").asText(UUID.randomUUID().toString()), object);
        }
    }
}
