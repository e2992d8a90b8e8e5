/*
 * Sends a FilteredTableRequest for the statement of products in a storage area and receives the
 * rows wrapped in a FilteredTableResponse. The query is fixed at construction; run() makes one
 * blocking Retrofit call with the current cookie and gives the Response, of any HTTP status, to
 * processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.StatementOfProductInStorageArea;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostStatementOfProductInStorageAreaFilteredListRequest extends NetworkRequest<FilteredTableResponse<StatementOfProductInStorageArea>> {

    private final FilteredTableRequest params;

    public PostStatementOfProductInStorageAreaFilteredListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            final Response<FilteredTableResponse<StatementOfProductInStorageArea>> resp = api.postStatementOfProductInStorageAreaFilteredList(RetrofitHelper.getInstance().getCookie(), params).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Timeouts are singled out from other IOExceptions: they restart the application,
            // while everything else reaches the callback with the synthetic status 500.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
