/*
 * Deletes a control list item by UUID through api.deleteControlListItem, using the session cookie
 * and blocking until the server answers. The Retrofit response goes straight to processResponse.
 * Nothing is sent when no callback is set, and an IOException stops the inherited executor before
 * the timeout or error branch runs.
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

public class DeleteControlListItemRequest extends NetworkRequest<ControlListItem> {

    private final UUID controlListItemId;

    public DeleteControlListItemRequest(UUID controlListItemId, NetworkCallback networkCallback, String requestId) {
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
            response = api.deleteControlListItem(RetrofitHelper.getInstance().getCookie(), controlListItemId).execute();
            processResponse(response);
        } catch (IOException e) {
            // Example: a connection reset surfaces as an IOException that is not a timeout, so the
            // callback gets responseError(500, e, requestId).
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
