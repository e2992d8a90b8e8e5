/*
 * Loads a filtered product list: the call carries the session cookie, a type string and the table
 * parameters. Its synchronous result goes to the inherited processResponse, while I/O errors end
 * in either an application restart or a callback error.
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

public class PostProductListRequest extends NetworkRequest<FilteredTableResponse<Product>> {
    private final FilteredTableRequest params;
    /**
     * Not validated here; sent as given on each run.
     */
    private final String type;

    public PostProductListRequest(FilteredTableRequest params, String type, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
        this.type = type;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<FilteredTableResponse<Product>> resp = api.postProductList(RetrofitHelper.getInstance().getCookie(), type, params).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // Called before the branch, so it happens for timeouts and other I/O errors alike.
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
