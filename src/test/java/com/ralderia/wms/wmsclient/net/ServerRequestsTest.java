/*
 * Exercises the client's request classes and its update socket against a WmsServerStub started by
 * StandIn. Each request is run through StandIn.call, which hands it the receiver and returns a
 * Reply with the data, or with the HTTP code and error. Server refusals are read back as
 * ServerResponse JSON to compare their message keys, and two UpdateClientEndpoint instances show a
 * message from one reaching the other.
 */
package com.ralderia.wms.wmsclient.net;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralderia.wms.common.model.DeliveryType;
import com.ralderia.wms.common.model.Employee;
import com.ralderia.wms.common.model.EmployeePermissions;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.User;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.stubs.WmsServerStub;
import com.ralderia.wms.wmsclient.StandIn;
import com.ralderia.wms.wmsclient.StandIn.Reply;
import com.ralderia.wms.wmsclient.controller.MainController;
import com.ralderia.wms.wmsclient.net.request.AuthRequest;
import com.ralderia.wms.wmsclient.net.request.CheckAuthRequest;
import com.ralderia.wms.wmsclient.net.request.DeleteDeliveryTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetDeliveryTypeRequest;
import com.ralderia.wms.wmsclient.net.request.GetEmployeeRequest;
import com.ralderia.wms.wmsclient.net.request.PostDeliveryTypeListRequest;
import com.ralderia.wms.wmsclient.net.request.PostDeliveryTypeRequest;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxToolkit;

import static com.ralderia.wms.wmsclient.StandIn.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client's own request classes and update socket against the stand-in server of stubs/.
 */
class ServerRequestsTest {

    /**
     * Static because the stub is started once in a static BeforeAll and keeps its data here.
     */
    @TempDir
    static Path dir;

    /**
     * One server for all tests; tests create their own records with random ids so they do not
     * collide.
     */
    private static WmsServerStub stub;

    @BeforeAll
    static void startServer() throws Exception {
        stub = StandIn.start(dir);
    }

    @AfterAll
    static void stopServer() {
        stub.stop();
    }

    /**
     * The error message carries the server's JSON body, which is parsed as a ServerResponse to get
     * its message key.
     */
    private static String messageKey(Reply reply) throws Exception {
        return new ObjectMapper().readValue(reply.error.getMessage(), ServerResponse.class).getMessageKey();
    }

    @Test
    void loginPassesOnlyWithTheRightPasswordAndGivesTheEmployeeItsRights() throws Exception {
        // A wrong password must come back as code 401 with the error.login.failed key, not as
        // data.
        Reply refused = call(r -> new AuthRequest("admin", "wrong", r, "auth"));
        assertEquals(401, refused.code);
        assertEquals("error.login.failed", messageKey(refused));

        User user = ((ServerResponse<User>) call(r -> new AuthRequest("admin", "admin", r, "auth")).data).getData();
        assertEquals("admin", user.getLogin());
        // Called after the successful login in this same test, so the check is expected to see an
        // authorized session and answer 200.
        assertEquals(200, new CheckAuthRequest(null).doCheckAuth().getStatus());
        // The employee is fetched by the id on the logged-in user, the same order the client
        // follows after login.
        Employee employee = (Employee) call(r -> new GetEmployeeRequest(user.getEmployeeId(), r, "employee")).data;
        // The admin employee must carry delete rights on deliverytype.
        assertTrue(employee.havePermission("deliverytype", EmployeePermissions.Permission.DELETE));
    }

    @Test
    void savedDeliveryTypeIsListedReadAndDeleted() throws Exception {
        DeliveryType type = new DeliveryType();
        type.setId(UUID.randomUUID());
        type.setCode("7");
        type.setName("Courier");
        FilteredTableRequest params = new FilteredTableRequest();
        // A page size of 50 is enough for the new row to be listed.
        params.setCount(50);

        assertEquals(200, ((ServerResponse<?>) call(r -> new PostDeliveryTypeRequest(type, r, "save")).data).getStatus());
        // contains compares with DeliveryType's equals, so the listed row must match the saved
        // one.
        assertTrue(((FilteredTableResponse<DeliveryType>) call(r -> new PostDeliveryTypeListRequest(params, r, "list")).data)
                .getRows().contains(type));
        assertEquals("Courier", ((DeliveryType) call(r -> new GetDeliveryTypeRequest(type.getId().toString(), r, "get")).data).getName());
        // The reply is not checked; the second listing below shows whether the delete worked.
        call(r -> new DeleteDeliveryTypeRequest(type.getId(), r, "delete"));
        assertFalse(((FilteredTableResponse<DeliveryType>) call(r -> new PostDeliveryTypeListRequest(params, r, "list")).data)
                .getRows().contains(type));
    }

    @Test
    void unknownIdReachesResponseErrorWithTheServerMessage() throws Exception {
        // A random UUID is never stored, so the stub answers with its not-found reply.
        Reply reply = call(r -> new GetDeliveryTypeRequest(UUID.randomUUID().toString(), r, "get"));
        assertEquals(404, reply.code);
        assertEquals("error.notfound", messageKey(reply));
    }

    @Test
    void updateSentByOneClientReachesTheOther() throws Exception {
        // The FX toolkit must be running before a MainController is created.
        FxToolkit.registerPrimaryStage();
        CompletableFuture<String> refreshed = new CompletableFuture<>();
        // refreshData is overridden to complete the future with the object name the update
        // carried.
        UpdateClientEndpoint receiver = new UpdateClientEndpoint(null, new MainController() {
            @Override
            public void refreshData(String objectName) {
                refreshed.complete(objectName);
            }
        });
        UpdateClientEndpoint sender = new UpdateClientEndpoint(null, new MainController());
        // Both clients connect before anything is sent, so the receiver is listening when the
        // message goes out.
        receiver.connectToServer();
        sender.connectToServer();
        sender.sendMessage("deliverytype");
        // Waits at most 10 seconds; a timeout fails the test if the update never arrives.
        assertEquals("deliverytype", refreshed.get(10, TimeUnit.SECONDS));
        sender.closeConnection();
        receiver.closeConnection();
    }
}
