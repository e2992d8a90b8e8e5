/*
 * Loads the product selection addresses, with their items, for one product limited to the
 * affiliates named in a string. The call blocks and carries the cookie held by RetrofitHelper, and
 * its Response goes to the inherited processResponse. An I/O failure shuts down the executor, then
 * restarts the application after a timeout or reports status 500 to the callback.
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

public class GetProductSelectionAddressListWithItemsForProductAffiliateRequest extends NetworkRequest<List<ProductSelectionAddress>> {
    private final UUID productId;
    private final String affiliateIds;

    public GetProductSelectionAddressListWithItemsForProductAffiliateRequest(UUID productId, String affiliateIds, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.productId = productId;
        // The affiliate ids are kept as one string and forwarded unchanged to the API, with no
        // splitting or checking here.
        this.affiliateIds = affiliateIds;
    }

    @Override
    public void run() {
        if(getCallback() == null)
            return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<ProductSelectionAddress>> response = api.getProductSelectionAddressListWithItemsForProductAffiliate(RetrofitHelper.getInstance().getCookie(), productId, affiliateIds).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                // A timeout sends no error to the callback; the application restart is the only
                // outcome on this path.
                restartApplication();
            } else {
                getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e, requestId);
            }
        }
    }
}
