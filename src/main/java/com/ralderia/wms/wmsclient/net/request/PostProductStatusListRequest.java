/*
 * Fetches a filtered table of product statuses by posting the FilteredTableRequest with the
 * session cookie, then passes the synchronous response to processResponse. On I/O failure the
 * inherited executor is shut down, and the request either restarts the application or reports an
 * error.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ProductStatus;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostProductStatusListRequest extends NetworkRequest<FilteredTableResponse<ProductStatus>> {
    private final FilteredTableRequest params;

    public PostProductStatusListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);

        this.params = params;
    }

    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // A null params object would be passed straight to Retrofit; nothing here checks it.
            Response<FilteredTableResponse<ProductStatus>> resp = api
                    .postProductStatusList(RetrofitHelper.getInstance().getCookie(), params).execute();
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
