/*
 * Loads every product selection address, with its items, for one product, with no affiliate or
 * warehouse filter. A blocking API call carries the cookie held by RetrofitHelper, and its
 * Response goes to the inherited processResponse. An I/O failure shuts down the executor, then
 * restarts the application on a timeout or passes status 500 to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ProductSelectionAddress;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetProductSelectionAddressListWithItemsForProductRequest extends NetworkRequest<List<ProductSelectionAddress>> {
    private final UUID productId;

    public GetProductSelectionAddressListWithItemsForProductRequest(UUID productId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.productId = productId;
    }

    @Override
    public void run() {
        if(getCallback() == null)
            return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The cookie is read from RetrofitHelper when run executes, not when the request is
            // built, so a cookie replaced in between is the one sent.
            Response<List<ProductSelectionAddress>> response = api.getProductSelectionAddressListWithItemsForProduct(RetrofitHelper.getInstance().getCookie(), productId).execute();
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
