/*
 * Fetches a filtered table of entity items using the session cookie and passes the Retrofit
 * response to processResponse. It handles errors the same way as the export request: a socket
 * timeout restarts the application, and any other I/O error reaches the callback as a 500 error.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostEntityItemsListRequest extends NetworkRequest<FilteredTableResponse<EntityItem>> {
    /**
     * Query criteria supplied by the caller, kept as given and sent as the request body.
     */
    private final FilteredTableRequest params;

    public PostEntityItemsListRequest(final FilteredTableRequest params,
                   final NetworkCallback callback,
                   final String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() runs the HTTP exchange on the current thread and throws IOException only
            // when no response arrives, so an error status from the server reaches processResponse
            // rather than this catch block.
            Response<FilteredTableResponse<EntityItem>> resp = api.postEntityItemsList(
                    RetrofitHelper.getInstance().getCookie(),
                    params
            ).execute();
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
