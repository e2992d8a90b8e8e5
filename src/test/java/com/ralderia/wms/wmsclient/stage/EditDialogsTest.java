package com.ralderia.wms.wmsclient.stage;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ralderia.wms.common.model.Step;
import com.ralderia.wms.stubs.WmsServerStub;
import com.ralderia.wms.wmsclient.WMSClient;
import com.ralderia.wms.wmsclient.config.Session;
import com.ralderia.wms.wmsclient.config.Settings;
import com.ralderia.wms.wmsclient.config.Translation;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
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
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each edit dialog that a list screen opens for a new object, in the signed-in client against the
 * stand-in server: the typed values are saved to the server, and a required field left empty
 * shows the dialog's own message and saves nothing. Dialogs come in an order where the objects
 * saved earlier fill the choice boxes of the later ones.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EditDialogsTest {

    @TempDir
    static Path dir;

    private static WmsServerStub stub;
    private static Window main;
    private final FxRobot robot = new FxRobot();

    private static final Step STEP = new Step();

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
        {CounterpartyEditDialog.class, "tfCode", "tfName", "tfShortName", "rbLawTypeJuridical"},
        {PartnerEditDialog.class, "tfCode", "tfName", "tfShortName", "rbLawTypeJuridical"},
        {EntityTypeEditDialog.class, "tfCode", "tfName", "spLength", "spWidth"},
        {PackingTypeEditDialog.class, "ipNumber", "tfName", "cbListescPackingType"},
        {TareTypeEditDialog.class, "tfCode", "tfName", "spWeight"},
        {SPTypeEditDialog.class, "cbType", "tfCode", "tfName", "ipHeight", "ipLength", "ipStackCount", "ipWeight", "ipWidth"},
        {StorageAreaEditDialog.class, "cmbAffiliate", "cmbWarehouse", "tfCode", "tfName"},
        {StoragePlaceEditDialog.class, "tfCode", "cmbAreas", "cmbTypes"},
        {EntityEditDialog.class, "tfCode", "cmbType"},
        {PersonEditDialog.class, "cbPosition", "tfCode", "tfName"},
        {EmployeeEditDialog.class, "cbPosition", "tfFname", "tfLname", "tfLogin", "tfPassword"},
        {ProductEditDialog.class, new Object[] {null, "P"}, "cbUnit", "tfCode", "tfName"},
        {DocOrderTypeStorageAreaEditDialog.class, "cbAffiliate", "cbWarehouse", "cbDocOrderType", "cbStorageArea"},
        {ProductGroupStorageAreaEditDialog.class, "cbAffiliate", "cbWarehouse", "cbProductGroup", "cbStorageArea"},
        {AssignmentAreasSettingsEditDialog.class, "cbAffiliate", "cbWarehouse", "cbStorageAreaFrom", "cbStorageAreaTo"},
        {StepEditDialog.class, new Object[] {STEP}, "cbAffiliate", "cbWarehouse"},
        {RouteEditDialog.class, "cbAffiliate", "cbWarehouse", "cbOperation", "tfCode"},
    };

    @BeforeAll
    static void signIn() throws Exception {
        Path users = dir.resolve("users.json");
        Files.writeString(users, "[{\"user\": {\"id\": \"11111111-1111-1111-1111-111111111111\", \"login\": \"admin\","
                + " \"admin\": true, \"employee_id\": \"22222222-2222-2222-2222-222222222222\"}, \"password\": \"secret\","
                + " \"employee\": {\"id\": \"22222222-2222-2222-2222-222222222222\", \"code\": \"1\"}}]");
        stub = new WmsServerStub(users, dir.resolve("prints"));
        int port = stub.start(0, 0, dir.resolve("localhost.p12"));
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("localhost.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", WmsServerStub.KEYSTORE_PASSWORD);
        String url = "http://127.0.0.1:" + port;
        Path settings = dir.resolve("settings.json");
        Files.writeString(settings, new String(WMSClient.class.getResourceAsStream("/settings.json").readAllBytes())
                .replace("https://localhost:443", url).replace("wss://localhost:9443", "wss://127.0.0.1:" + stub.getSslPort())
                .replace("http://localhost:8081/pls/api/v0/", url + WmsServerStub.PRINT_BASE));
        Settings.getInstance(settings.toString());
        WaitForAsyncUtils.autoCheckException = false;
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(WMSClient.class);
        WaitForAsyncUtils.waitForFxEvents();
        FxRobot robot = new FxRobot();
        robot.interact(() -> {
            robot.lookup("#tfLogin").queryAs(TextField.class).setText("admin");
            robot.lookup("#tfPassword").queryAs(TextField.class).setText("secret");
        });
        robot.clickOn("#bnOK");
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> Session.getInstance().getUpdateClientEndpoint() != null);
        main = robot.lookup("#mainMenuTreeView").query().getScene().getWindow();
        STEP.setId(UUID.randomUUID());
        STEP.setName("Gathering");
        // What the server holds before any dialog: the client has no dialog for these.
        seed("Warehouse", "{\"code\": \"W1\", \"name\": \"Main\", \"is_wms\": true}");
        seed("Position", "{\"name\": \"Storekeeper\"}");
        seed("Unit", "{\"unit_name\": \"pcs\"}");
        seed("SPTypeType", "{\"id\": \"STORAGE\", \"name\": \"Storage\"}");
        seed("DocOrderType", "{\"id\": \"RECEIPT\", \"name\": \"Receipt\", \"operation_type\": 1}");
    }

    private static Map<String, Map<String, JsonNode>> store() throws Exception {
        Field f = WmsServerStub.class.getDeclaredField("store");
        f.setAccessible(true);
        return (Map<String, Map<String, JsonNode>>) f.get(stub);
    }

    private static void seed(String type, String json) throws Exception {
        ObjectNode node = (ObjectNode) new ObjectMapper().readTree(json);
        if (!node.has("id")) {
            node.put("id", UUID.randomUUID().toString());
        }
        synchronized (stub) {
            store().computeIfAbsent(type, t -> new LinkedHashMap<>()).put(node.get("id").asText(), node);
        }
    }

    @AfterAll
    static void stopServer() {
        stub.stop();
    }

    /** Opens the dialog for a new object as its list screen does, with the rest of its arguments empty. */
    private AbstractEditDialog open(Object[] row) throws Exception {
        Constructor<?> c = ((Class<?>) row[0]).getConstructors()[0];
        Object[] args = new Object[c.getParameterCount()];
        args[0] = main;
        for (int i = 1; i < args.length; i++) {
            args[i] = row[1] instanceof Object[] ? ((Object[]) row[1])[i - 1]
                    : c.getParameterTypes()[i] == int.class ? 0 : c.getParameterTypes()[i] == boolean.class ? false : null;
        }
        AbstractEditDialog[] dialog = new AbstractEditDialog[1];
        robot.interact(() -> {
            try {
                dialog[0] = (AbstractEditDialog) c.newInstance(args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            dialog[0].show();
        });
        // Choice boxes are filled when the dialog's own requests come back.
        Thread.sleep(300);
        WaitForAsyncUtils.waitForFxEvents();
        return dialog[0];
    }

    private static Node node(AbstractEditDialog dialog, String id) {
        return dialog.getScene().lookup("#" + id);
    }

    /** Presses the dialog's save or OK button, which may wait in the dialog's own alert. */
    private void save(AbstractEditDialog dialog) {
        Button save = (Button) dialog.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> List.of(Translation.translate("common.save"), Translation.translate("view.ok")).contains(((Button) b).getText()))
                .findFirst().orElseThrow();
        Platform.runLater(save::fire);
        WaitForAsyncUtils.waitForFxEvents();
    }

    private Optional<AlertDialog> alert() {
        return Window.getWindows().stream().filter(w -> w instanceof AlertDialog).map(w -> (AlertDialog) w).findFirst();
    }

    /** Every object of the stand-in's store, as JSON. */
    private static List<JsonNode> stored() throws Exception {
        List<JsonNode> all = new ArrayList<>();
        synchronized (stub) {
            for (Map<String, JsonNode> table : store().values()) {
                all.addAll(table.values());
            }
        }
        return all;
    }

    private static boolean holds(JsonNode node, String text) {
        if (node.isValueNode()) {
            return node.asText().equals(text);
        }
        for (JsonNode child : node) {
            if (holds(child, text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    @Order(1)
    void emptyRequiredFieldShowsTheDialogsMessageAndSavesNothing() throws Exception {
        List<String> failed = new ArrayList<>();
        for (Object[] row : DIALOGS) {
            if (System.getProperty("skip1") != null) continue; //TMP
            int before = stored().size();
            AbstractEditDialog dialog = open(row);
            save(dialog);
            Optional<AlertDialog> alert = alert();
            if (alert.isEmpty() || !dialog.isShowing()) {
                failed.add(((Class<?>) row[0]).getSimpleName() + ": no message");
            }
            robot.interact(() -> {
                alert.ifPresent(a -> ((Button) a.getScene().lookup("#button_ok_done")).fire());
                dialog.close();
            });
            if (stored().size() != before) {
                failed.add(((Class<?>) row[0]).getSimpleName() + ": saved");
            }
        }
        assertEquals(List.of(), failed);
    }

    @Test
    @Order(2)
    void typedValuesAreSavedToTheServer() throws Exception {
        List<String> failed = new ArrayList<>();
        for (int n = 0; n < DIALOGS.length; n++) {
            Object[] row = DIALOGS[n];
            String name = ((Class<?>) row[0]).getSimpleName();
            if (System.getProperty("only") != null && !System.getProperty("only").contains(name)) continue; //TMP
            AbstractEditDialog dialog = open(row);
            List<String> typed = new ArrayList<>();
            try {
                int before = stored().size();
                for (int i = row[1] instanceof Object[] ? 2 : 1; i < row.length; i++) {
                    Node field = node(dialog, (String) row[i]);
                    System.err.println("TMP field " + row[i] + " " + field);
                    String text = String.valueOf(100 * (n + 1) + i);
                    if (field instanceof ComboBox) {
                        ComboBox<?> box = (ComboBox<?>) field;
                        WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> !box.getItems().isEmpty());
                        robot.interact(() -> box.getSelectionModel().select(0));
                    } else if (field instanceof Spinner) {
                        SpinnerValueFactory<Object> values = ((Spinner<Object>) field).getValueFactory();
                        robot.interact(() -> values.setValue(values.getConverter().fromString(text)));
                    } else if (field instanceof ToggleButton) {
                        robot.interact(() -> ((ToggleButton) field).setSelected(true));
                    } else {
                        typed.add(text);
                        robot.interact(() -> ((TextInputControl) field).setText(text));
                    }
                }
                save(dialog);
                WaitForAsyncUtils.waitFor(5, TimeUnit.SECONDS, () -> !dialog.isShowing());
                assertTrue(stored().size() > before);
                assertTrue(stored().stream().anyMatch(o -> typed.stream().allMatch(t -> holds(o, t))));
            } catch (Throwable e) {
                failed.add(name + ": " + e + alert().map(a -> " " + a.getContentText()).orElse(""));
                System.err.println("TMP " + name + " " + Window.getWindows()); e.printStackTrace();
                robot.interact(() -> {
                    alert().ifPresent(a -> ((Button) a.getScene().lookup("#button_ok_done")).fire());
                    dialog.close();
                });
            }
        }
        assertEquals(List.of(), failed);
    }
}
