/*
 * Asks the server, through api.deleteControlListItemInventory, to delete a control list item by
 * UUID, and passes the result to processResponse. Without a callback, run returns immediately.
 * Network failures shut down the inherited executor; then a socket timeout restarts the
 * application, while any other IOException is reported as error 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class DeleteControlListItemInventoryRequest extends NetworkRequest<ControlListItem> {

    private final UUID controlListItemId;

    public DeleteControlListItemInventoryRequest(UUID controlListItemId, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.controlListItemId = controlListItemId;
    }

    @Override
    public void run() {
        if (getCallback() == null)
            return;

        API api = RetrofitHelper.getInstance().getApi();
        Response<ServerResponse<Void>> response;
        try {
            response = api.deleteControlListItemInventory(RetrofitHelper.getInstance().getCookie(), controlListItemId).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // The instanceof test works because SocketTimeoutException extends IOException; a
            // timed-out read takes the restart path.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
