/*
 * Fetches one filtered table of product-group storage areas: run() sends the stored
 * FilteredTableRequest with the session cookie through the shared Retrofit API and passes the
 * result to the inherited processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.model.ClientProductGroupStorageArea;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostProductGroupStorageAreaListRequest extends NetworkRequest<FilteredTableResponse<ClientProductGroupStorageArea>> {
    private final FilteredTableRequest params;
    public PostProductGroupStorageAreaListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<FilteredTableResponse<ClientProductGroupStorageArea>> resp = api
                .postProductGroupStorageAreaList(RetrofitHelper.getInstance().getCookie(), params).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Timeouts restart the application instead of notifying the callback.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
