/*
 * Loads the packings of one product with a blocking API call that carries the cookie held by
 * RetrofitHelper, then passes the Response to the inherited processResponse. An I/O failure shuts
 * down the executor and then either restarts the application on a timeout or reports status 500 to
 * the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Packing;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetProductPackingsRequest extends NetworkRequest<List<Packing>> {

    private final UUID productId;

    /**
     * The callback is typed with List<Packing> here, so the compiler checks that it expects this
     * response type.
     */
    public GetProductPackingsRequest(UUID productId, NetworkCallback<List<Packing>> networkCallback, String requestId) {
        super(networkCallback, requestId);
        this.productId = productId;
    }

    @Override
    public void run() {
        // Without a callback the request is skipped and no network call is made.
        if(getCallback() == null)
            return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<Packing>> response = api.getProductPackings(RetrofitHelper.getInstance().getCookie(), productId).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
            }
        }
    }
}
