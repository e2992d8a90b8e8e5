/*
 * Looks up one Product by the articule string given at construction, calling getProductByArticle,
 * and passes the response to the inherited processResponse. The string is sent exactly as
 * supplied, with no trimming or validation in this class.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Product;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class GetProductByArticuleRequest extends NetworkRequest<Product> {

    private final String articule;

    public GetProductByArticuleRequest(String articule, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.articule = articule;
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<Product> resp = api.getProductByArticle(RetrofitHelper.getInstance().getCookie(), articule).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // A timeout restarts the application instead of calling responseError, so the callback
            // hears nothing in that case.
            if (e instanceof SocketTimeoutException) {
                this.restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }

}
