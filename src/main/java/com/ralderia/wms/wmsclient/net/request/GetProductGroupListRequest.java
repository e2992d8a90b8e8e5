/*
 * Fetches the ProductGroup list from getProductGroupList using the cookie from the RetrofitHelper
 * singleton and passes the response to the inherited processResponse. run returns at once when no
 * callback is set.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ProductGroup;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetProductGroupListRequest extends NetworkRequest<List<ProductGroup>> {

    public GetProductGroupListRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<ProductGroup>> resp = api.getProductGroupList(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The inherited executor is shut down before choosing between an application restart
            // on timeout and a 500 error for any other I/O exception.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                this.restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
