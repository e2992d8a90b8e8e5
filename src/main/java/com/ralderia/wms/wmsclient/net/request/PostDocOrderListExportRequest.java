/*
 * Sends a filter request for DocOrder rows to the server's export endpoint and passes the reply
 * on. The run method gets the API and the session cookie from the RetrofitHelper singleton and
 * makes a blocking Retrofit call. It hands the typed Response to the inherited processResponse. A
 * transport timeout leads to restartApplication. Any other I/O failure is reported to the callback
 * as error 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

// [POST]
public class PostDocOrderListExportRequest extends NetworkRequest<FilteredTableResponse<DocOrder>> {
    private final FilteredTableRequest params;

    public PostDocOrderListExportRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() blocks the current thread. An HTTP error status still comes back as a
            // normal Response, so only transport failures reach the catch block.
            Response<FilteredTableResponse<DocOrder>> r = api.postDocOrderListExport(RetrofitHelper.getInstance().getCookie(),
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
