/*
 * Prints carrier labels from the carriers list of a signed-in client. Two carriers are seeded in
 * the stub server and the form is opened; the print mode is switched on, every box in the table's
 * first column is ticked, and the print is submitted. The label files that a second stub, acting
 * as print service, writes into the labels directory are then read. Each label's JSON code field
 * shows which code the server handed out.
 */
package com.ralderia.wms.wmsclient.scene.forms;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.stubs.WmsServerStub;
import com.ralderia.wms.wmsclient.StandIn;
import com.ralderia.wms.wmsclient.scene.widgets.ModelTable;

import java.io.File;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableCell;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Carriers › Print in the signed-in client: the ticked carriers get new codes from the stand-in
 * server and their labels reach a second stand-in as the print service.
 */
class CarrierPrintTest {

    @TempDir
    static Path dir;

    private static WmsServerStub stub;
    private static WmsServerStub printService;
    private final FxRobot robot = new FxRobot();

    /**
     * The print service must be up before the client starts, and the client must be started and
     * signed in before any form can open.
     */
    @BeforeAll
    static void signIn() throws Exception {
        stub = StandIn.start(dir);
        printService = StandIn.startPrintService(dir);
        StandIn.startClient();
        StandIn.signIn();
    }

    @AfterAll
    static void stopServer() {
        stub.stop();
        printService.stop();
    }

    @Test
    void twoTickedCarriersPrintWithTwoDistinctNewCodes() throws Exception {
        // Carriers are stored in the stub under the Entity model name with codes A1 and A2.
        for (String code : new String[] {"A1", "A2"}) {
            Entity carrier = new Entity();
            carrier.setId(UUID.randomUUID());
            carrier.setCode(code);
            StandIn.seed(stub, Entity.class.getSimpleName(), new ObjectMapper().valueToTree(carrier));
        }
        Node form = StandIn.openForm(EntitiesListForm.class).getContent();
        ModelTable<Entity> table = robot.from(form).lookup("#tblEntities").query();
        // Both seeded carriers must be in the table before printing, or fewer boxes would be
        // ticked.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> table.getItems().size() == 2);

        // The print button is what adds the tick boxes to the table.
        robot.interact(robot.from(form).lookup("#bnPrint").queryAs(Button.class)::fire);
        // Only check boxes sitting in cells of the table's first column are ticked, leaving any
        // other check boxes alone.
        for (CheckBox tick : robot.from(table).lookup((Node n) -> n instanceof CheckBox && n.getParent() instanceof TableCell
                && ((TableCell<?, ?>) n.getParent()).getTableColumn() == table.getColumns().get(0)).queryAllAs(CheckBox.class)) {
            robot.interact(tick::fire);
        }
        // Submitting is what asks the server for new codes and sends the labels to the print
        // service.
        robot.interact(robot.from(form).lookup("#bnSubmitPrint").queryAs(Button.class)::fire);

        File labels = dir.resolve("labels").toFile();
        // The print service writes one file per label, so two files mean both labels arrived.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> labels.list().length == 2);
        Set<String> codes = new TreeSet<>();
        for (File label : labels.listFiles()) {
            codes.add(new ObjectMapper().readTree(label).path("code").asText());
        }
        // The labels must carry the new codes 3 and 4, not A1 and A2; two distinct values show
        // each carrier got its own code.
        assertEquals(Set.of("3", "4"), codes);
    }
}
