/*
 * Sends one ControlListItem to the server's control-list-item inventory endpoint and reports the
 * outcome to a NetworkCallback tagged with requestId. The item is captured at construction. run
 * then makes a blocking Retrofit call with the current session cookie and hands the response, or
 * any I/O failure, to members inherited from NetworkRequest.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostControlListItemInventoryRequest extends NetworkRequest<ServerResponse<Void>> {

    private final ControlListItem controlListItem;

    public PostControlListItemInventoryRequest(ControlListItem controlListItem, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.controlListItem = controlListItem;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() blocks the calling thread, and HTTP error statuses come back inside resp
            // rather than as exceptions, so only transport failures reach the catch.
            Response<ServerResponse<Void>> resp =
                    api.postControlListItemInventory(RetrofitHelper.getInstance().getCookie(),
                            controlListItem).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
