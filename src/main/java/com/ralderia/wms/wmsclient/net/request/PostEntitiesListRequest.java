/*
 * Requests a filtered Entity table from the server with one blocking Retrofit call and the stored
 * cookie. The Response is handed to processResponse. On I/O failure the executor is shut down, and
 * then either restartApplication runs or a 500 error reaches the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Entity;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

// [POST]
public class PostEntitiesListRequest extends NetworkRequest<FilteredTableResponse<Entity>> {
    private final FilteredTableRequest params;

    public PostEntitiesListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() returns only after the server replies or the transport fails, so run
            // should be called off any thread that must stay responsive.
            Response<FilteredTableResponse<Entity>> r = api.postEntitiesList(RetrofitHelper.getInstance().getCookie(),
                    params).execute();
            processResponse(r);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else getCallback().responseError(500, e, requestId);
        }
    }
}
