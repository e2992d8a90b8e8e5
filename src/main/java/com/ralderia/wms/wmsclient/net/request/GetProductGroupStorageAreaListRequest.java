/*
 * Fetches the list of ProductGroupStorageArea records from getProductGroupStorageAreaList and
 * hands the response to the inherited processResponse. Without a callback, run returns
 * immediately. Otherwise it makes a blocking call with the cookie from the RetrofitHelper
 * singleton.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ProductGroupStorageArea;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetProductGroupStorageAreaListRequest extends NetworkRequest<List<ProductGroupStorageArea>> {

    public GetProductGroupStorageAreaListRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        if (getCallback() == null) {return;}
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<ProductGroupStorageArea>> resp = api.getProductGroupStorageAreaList(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Timeouts restart the application; every other IOException is reported to the
            // callback as code 500 along with the exception itself.
            if (e instanceof SocketTimeoutException) {
                this.restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }

    }

}
