/*
 * Sends an inventory DocOrder to the server and receives the ProductSummary list the endpoint
 * returns for it. run() returns at once when no callback is set; otherwise it blocks on one
 * Retrofit call with the shared cookie and hands the Response to processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.ProductSummary;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class PostStartProductSummaryListForInventoryDocOrderRequest extends NetworkRequest<List<ProductSummary>> {

    private final DocOrder inventoryDocOrder;

    public PostStartProductSummaryListForInventoryDocOrderRequest(DocOrder inventoryDocOrder, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.inventoryDocOrder = inventoryDocOrder;
    }

    @Override
    public void run() {
        // With no callback there is nothing to receive the list or an error, and the catch branch
        // calls getCallback(), so no request is sent at all.
        if (getCallback() == null) return;
        API api = RetrofitHelper.getInstance().getApi();
        try {
            final Response<List<ProductSummary>> resp = api.postStartProductSummaryListForInventoryDocOrder(RetrofitHelper.getInstance().getCookie(), inventoryDocOrder).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
