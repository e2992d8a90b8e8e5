package com.ralderia.wms.wmsclient.scene.forms;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.User;
import com.ralderia.wms.stubs.WmsServerStub;
import com.ralderia.wms.wmsclient.config.ModelMetaDataCache;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Settings;
import com.ralderia.wms.wmsclient.config.Translation;
import com.ralderia.wms.wmsclient.controller.MainController;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.request.AuthRequest;
import com.ralderia.wms.wmsclient.net.request.GetEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.NetworkRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The list screens of the menu, opened through MainController in a client signed in to the
 * stand-in server.
 */
class ListFormsTest {

    @TempDir
    static Path dir;

    private static WmsServerStub stub;
    private static MainController main;
    private static final FxRobot robot = new FxRobot();

    private static class Reply implements NetworkCallback<Object> {
        final CountDownLatch done = new CountDownLatch(1);
        Object data;

        public void responseDone(Object data, String reqKey) {
            this.data = data;
            done.countDown();
        }

        public void responseError(int code, Exception e, String reqKey) {
            done.countDown();
        }
    }

    private static Object call(Function<Reply, NetworkRequest<?>> request) throws InterruptedException {
        Reply reply = new Reply();
        request.apply(reply).makeRequest();
        assertTrue(reply.done.await(10, TimeUnit.SECONDS));
        return reply.data;
    }

    @BeforeAll
    static void signIn() throws Exception {
        Path users = dir.resolve("users.json");
        Files.writeString(users, Files.readString(Path.of("stubs/users.json")).replace("\"admin\": false", "\"admin\": true"));
        stub = new WmsServerStub(users, dir.resolve("prints"));
        Path keystore = dir.resolve("localhost.p12");
        int port = stub.start(0, 0, keystore);
        System.setProperty("javax.net.ssl.trustStore", keystore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", WmsServerStub.KEYSTORE_PASSWORD);
        Path settings = dir.resolve("settings.json");
        Files.writeString(settings, Files.readString(Path.of("stubs/settings.json")).replace("127.0.0.1:8080", "127.0.0.1:" + port)
                .replace("127.0.0.1:8443", "127.0.0.1:" + stub.getSslPort()));
        Settings.getInstance(settings.toString());
        // As the login dialog does: the user, then its employee, then the metadata.
        User user = ((ServerResponse<User>) call(r -> new AuthRequest("admin", "admin", r, "auth"))).getData();
        Session.getInstance().setUser(user);
        Session.getInstance().setEmployee((Employee) call(r -> new GetEmployeeRequest(user.getEmployeeId(), r, "employee")));
        ModelMetaDataCache.getInstance().loadFromDB();
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> ModelMetaDataCache.getInstance().isLoaded());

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
            main.reopenSavedTabs();
        });
    }

    @AfterAll
    static void stopServer() {
        stub.stop();
    }

    /** The first table of the view that the controller holds, by its declared field. */
    private static Field firstTable(Class<?> controller) {
        for (Field f : controller.getDeclaredFields()) {
            if (f.isAnnotationPresent(FXML.class) && TableView.class.isAssignableFrom(f.getType())) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    private static String seed(Class<?> model) throws Exception {
        String id = UUID.randomUUID().toString();
        ObjectNode row = new ObjectMapper().createObjectNode().put("id", id);
        Class<?> type = model.getSuperclass() != Object.class && model.getSimpleName().startsWith("Client") ? model.getSuperclass() : model;
        Method save = WmsServerStub.class.getDeclaredMethod("save", String.class, JsonNode.class);
        save.setAccessible(true);
        save.invoke(stub, type.getSimpleName(), row);
        return id;
    }

    private static boolean shows(TableView<?> table, String id) throws Exception {
        for (Object row : table.getItems()) {
            if (id.equals(String.valueOf(row.getClass().getMethod("getId").invoke(row)))) {
                return true;
            }
        }
        return false;
    }

    @Test
    void everyMenuFormOpensAndShowsTheServersRows() throws Exception {
        Field f = MainController.class.getDeclaredField("listFormsTreeItems");
        f.setAccessible(true);
        Map<Class<?>, TreeItem<?>> forms = (Map<Class<?>, TreeItem<?>>) f.get(null);
        TreeView<Object> tree = robot.lookup("#mainMenuTreeView").queryAs(TreeView.class);
        List<String> failures = new ArrayList<>();
        for (Map.Entry<Class<?>, TreeItem<?>> e : forms.entrySet()) {
            String name = e.getKey().getSimpleName();
            try {
                Class<?> controller = e.getKey().getDeclaredField("controller").getType();
                Field tableField = firstTable(controller);
                if (tableField == null) {
                    failures.add(name + ": no table");
                    continue;
                }
                Class<?> model = (Class<?>) ((ParameterizedType) tableField.getGenericType()).getActualTypeArguments()[0];
                String id = seed(model);
                robot.interact(() -> tree.getSelectionModel().select((TreeItem<Object>) e.getValue()));
                WaitForAsyncUtils.waitForFxEvents();
                Object tab = main.getClass();
                ContentTab form = (ContentTab) robot.lookup(".tab-pane").queryAs(javafx.scene.control.TabPane.class).getSelectionModel().getSelectedItem();
                if (form == null || form.getClass() != e.getKey()) {
                    failures.add(name + ": not opened, selected " + form);
                    continue;
                }
                for (Button b : robot.from(form.getContent()).lookup(".button").queryAllAs(Button.class)) {
                    if (Translation.translate("view.search").equals(b.getText())) {
                        robot.interact(b::fire);
                    }
                }
                TableView<?> table = (TableView<?>) tableField.get(form.getController());
                try {
                    WaitForAsyncUtils.waitFor(4, TimeUnit.SECONDS, () -> shows(table, id));
                } catch (Exception t) {
                    failures.add(name + ": row of " + model.getSimpleName() + " not shown (" + table.getItems().size() + " rows)");
                }
            } catch (Throwable t) {
                failures.add(name + ": " + t);
            }
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w != main.getOwnerWindow()) {
                    failures.add(name + ": window " + w + " " + (w.getScene() == null ? "" : w.getScene().getRoot()));
                    robot.interact(w::hide);
                }
            }
        }
        failures.forEach(System.out::println);
        assertEquals(List.of(), failures);
    }
}
