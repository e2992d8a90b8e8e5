/*
 * Asks the server, via api.createAssignmentsForControlShipment, to create assignments from the
 * given document order, then lets processResponse handle the reply. The call is synchronous and
 * holds the calling thread for the whole round trip, with the session cookie taken from
 * RetrofitHelper at that moment.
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

public class CreateAssignmentsForControlShipmentRequest extends NetworkRequest<ServerResponse<Void>> {
    private final DocOrder docOrder;

    public CreateAssignmentsForControlShipmentRequest(DocOrder docOrder, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.docOrder = docOrder;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        Response<ServerResponse<String>> resp;
        try {
            resp =
                    api.createAssignmentsForControlShipment(
                            RetrofitHelper.getInstance().getCookie(),
                            docOrder
                    ).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The inherited executor is shut down before either branch, so it is stopped whether
            // the app restarts on a timeout or the callback receives the error.
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
