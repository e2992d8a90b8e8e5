/*
 * Posts a filter request to the DocOrderTypeStorageArea export endpoint and returns the table
 * result through processResponse. The call runs synchronously on the thread that invokes run. A
 * timeout calls restartApplication, and every other IOException is reported to the callback with
 * code 500 and this request's id.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrderTypeStorageArea;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.model.ClientProductGroupStorageArea;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

// [POST]
public class PostDocOrderTypeStorageAreaListExportRequest extends NetworkRequest<FilteredTableResponse<DocOrderTypeStorageArea>> {
    private final FilteredTableRequest params;

    public PostDocOrderTypeStorageAreaListExportRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // getInstance() is called twice, once for the API and once for the cookie. Both values
            // reflect whatever the singleton holds at the moment run executes.
            Response<FilteredTableResponse<DocOrderTypeStorageArea>> r = api.postDocOrderTypeStorageAreaListExport(RetrofitHelper.getInstance().getCookie(),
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
