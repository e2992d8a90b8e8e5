/*
 * Posts a filter request to the Entity export endpoint and passes the FilteredTableResponse on to
 * processResponse. The request executes synchronously with the session cookie from RetrofitHelper.
 * Failed transport is split by type: a timeout calls restartApplication, and any other IOException
 * calls responseError with 500.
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
public class PostEntitiesListExportRequest extends NetworkRequest<FilteredTableResponse<Entity>> {
    private final FilteredTableRequest params;

    public PostEntitiesListExportRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<FilteredTableResponse<Entity>> r = api.postEntitiesListExport(RetrofitHelper.getInstance().getCookie(),
                    params).execute();
            processResponse(r);
        } catch (IOException e) {
            e.printStackTrace();
            // Shutting down the executor happens first on every I/O failure, whatever the error
            // type.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else getCallback().responseError(500, e, requestId);
        }
    }
}
