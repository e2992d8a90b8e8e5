/*
 * Sends a filtered-table query for routes and hands the typed reply on. The constructor keeps the
 * query and passes the callback and request id to NetworkRequest; run() makes one blocking
 * Retrofit call carrying the RetrofitHelper cookie and forwards the result to processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Route;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostRoutesFilteredListRequest extends NetworkRequest<FilteredTableResponse<Route>> {

    private final FilteredTableRequest params;

    public PostRoutesFilteredListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() returns non-2xx replies as an ordinary Response rather than throwing, so
            // processResponse sees every HTTP status; only transport failures reach the catch.
            final Response<FilteredTableResponse<Route>> resp = api.postRoutesFilteredList(RetrofitHelper.getInstance().getCookie(), params).execute();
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
