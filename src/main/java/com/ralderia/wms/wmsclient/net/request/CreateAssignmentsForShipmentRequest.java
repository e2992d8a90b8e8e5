/*
 * Sends a document order through api.createAssignmentsForShipment using the session cookie held by
 * RetrofitHelper, and passes the Retrofit response to processResponse. HTTP error statuses still
 * arrive as a Response, so they reach processResponse; only transport failures land in the catch
 * block.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class CreateAssignmentsForShipmentRequest extends NetworkRequest<ServerResponse<Void>> {
    private final DocOrder docOrder;

    public CreateAssignmentsForShipmentRequest(DocOrder docOrder, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.docOrder = docOrder;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        Response<ServerResponse<String>> resp;
        try {
            resp =
                    api.createAssignmentsForShipment(
                            RetrofitHelper.getInstance().getCookie(),
                            docOrder
                    ).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Timeouts restart the application with no callback; every other IOException is
            // reported to the callback with status 500, which is set here and not read from the
            // server.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
