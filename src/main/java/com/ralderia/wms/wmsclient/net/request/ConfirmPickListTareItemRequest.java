/*
 * Confirms a pick list tare item on the server through a blocking Retrofit call and passes the
 * reply to the inherited processResponse. On an IOException the inherited executor is shut down
 * first. A socket timeout then triggers restartApplication, and any other failure goes to
 * responseError with code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PickListTareItem;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class ConfirmPickListTareItemRequest extends NetworkRequest<ServerResponse<String>> {
    private final PickListTareItem pickListTareItem;

    public ConfirmPickListTareItemRequest(PickListTareItem pickListTareItem, NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.pickListTareItem = pickListTareItem;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        Response<ServerResponse<String>> resp;
        try {
            // The cookie is fetched from the RetrofitHelper singleton when run executes, and
            // execute() blocks this thread until the server answers or the call fails.
            resp =
                    api.confirmPickListTareItem(
                            RetrofitHelper.getInstance().getCookie(),
                            pickListTareItem
                    ).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
