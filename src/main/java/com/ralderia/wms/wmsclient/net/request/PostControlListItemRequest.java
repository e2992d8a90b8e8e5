/*
 * Posts a ControlListItem to the control-list-item endpoint and reports the outcome to a
 * NetworkCallback tagged with requestId. The item is stored when the request is built but is sent
 * only when run executes, using the cookie read at that moment.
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

public class PostControlListItemRequest extends NetworkRequest<ServerResponse<Void>> {

    private final ControlListItem controlListItem;

    public PostControlListItemRequest(ControlListItem controlListItem, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.controlListItem = controlListItem;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> resp =
                    api.postControlListItem(RetrofitHelper.getInstance().getCookie(),
                            controlListItem).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // SocketTimeoutException is a subclass of IOException, so it is tested inside this
            // handler; a timeout calls restartApplication instead of reporting an error.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
