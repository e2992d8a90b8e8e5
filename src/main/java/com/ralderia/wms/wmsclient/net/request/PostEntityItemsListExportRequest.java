/*
 * Asks the server to export entity items that match a filtered table query, and hands the parsed
 * reply to processResponse in NetworkRequest. The call is synchronous, so run() blocks its thread
 * until the server answers or the socket fails. Every I/O failure stops the inherited executor,
 * then either restarts the application on a timeout or reports an error to the callback.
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

public class PostEntityItemsListExportRequest extends NetworkRequest<FilteredTableResponse<EntityItem>> {

    /**
     * Filter criteria from the caller, serialized unchanged as the POST body.
     */
    private final FilteredTableRequest params;

    public PostEntityItemsListExportRequest(final FilteredTableRequest params,
                   final NetworkCallback callback,
                   final String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<FilteredTableResponse<EntityItem>> resp = api.postEntityItemsListExport(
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
                // No HTTP response exists in this branch, so the code reports status 500 with the
                // exception and the constructor's requestId, which lets the caller match the
                // failure to its request.
                getCallback().responseError(500, e, requestId);
            }
        }

    }
}
