/*
 * Loads products for the linking-goods list: the type string and filter parameters travel with the
 * session cookie to postProductToLinkingGoodsList, and the synchronous result goes to
 * processResponse.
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

public class PostProductToLinkingGoodsRequest extends NetworkRequest<FilteredTableResponse<Product>> {
    private final FilteredTableRequest params;
    private final String type;

    public PostProductToLinkingGoodsRequest(FilteredTableRequest params, String type, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
        this.type = type;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Runs on whatever thread called run(); a slow server blocks it until Retrofit's
            // timeout raises SocketTimeoutException.
            Response<FilteredTableResponse<Product>> resp = api.postProductToLinkingGoodsList(RetrofitHelper.getInstance().getCookie(), type, params).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // That timeout case restarts the application; every other IOException reaches the
            // callback as error 500 with this requestId.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
