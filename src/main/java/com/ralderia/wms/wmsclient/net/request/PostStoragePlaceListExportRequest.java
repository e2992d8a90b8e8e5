/*
 * Sends a FilteredTableRequest to the storage-place list export endpoint and receives
 * ClientStoragePlace rows wrapped in a FilteredTableResponse. run() blocks on one Retrofit call
 * with the cookie from RetrofitHelper and forwards the Response to processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostStoragePlaceListExportRequest extends NetworkRequest<FilteredTableResponse<ClientStoragePlace>> {

    private final FilteredTableRequest params;

    public PostStoragePlaceListExportRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            final Response<FilteredTableResponse<ClientStoragePlace>> resp = api.postStoragePlaceListExport(RetrofitHelper.getInstance().getCookie(), params).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor is shut down on every I/O failure; afterwards a timeout restarts the
            // application and anything else is reported to the callback as status 500 with this
            // request id.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
