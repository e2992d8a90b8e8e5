/*
 * Retrieves a product remainders report as a filtered table. The type string and
 * FilteredTableRequest are posted with the session cookie, and the Response is passed to the
 * inherited processResponse, with I/O failures leading to a restart or an error callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostReportsProductsRemaindersRequest extends NetworkRequest<FilteredTableResponse<Product>> {
    private final FilteredTableRequest params;
    /**
     * Sent unchanged as the argument after the cookie; no check is made for null or empty values.
     */
    private final String type;

    public PostReportsProductsRemaindersRequest(FilteredTableRequest params, String type, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
        this.type = type;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Any HTTP status, including errors, arrives in resp; only an IOException leaves this
            // block early.
            Response<FilteredTableResponse<Product>> resp = api.postReportsProductRemaindersList(RetrofitHelper.getInstance().getCookie(), type, params).execute();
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
