/*
 * Sends an inventory DocOrder and receives the list of StoragePlaceProductSummary entries the
 * endpoint returns for it. A missing callback stops run() before any network work; otherwise one
 * blocking call carrying the RetrofitHelper cookie yields a Response for processResponse, and I/O
 * failures take the catch path.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.StoragePlaceProductSummary;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class PostStartStoragePlaceProductSummaryListForInventoryDocOrderRequest extends NetworkRequest<List<StoragePlaceProductSummary>> {

    private final DocOrder inventoryDocOrder;

    public PostStartStoragePlaceProductSummaryListForInventoryDocOrderRequest(DocOrder inventoryDocOrder, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.inventoryDocOrder = inventoryDocOrder;
    }

    @Override
    public void run() {
        if (getCallback() == null) return;
        API api = RetrofitHelper.getInstance().getApi();
        try {
            final Response<List<StoragePlaceProductSummary>> resp = api.postStartStoragePlaceProductSummaryListForInventoryDocOrder(RetrofitHelper.getInstance().getCookie(), inventoryDocOrder).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                // A SocketTimeoutException triggers restartApplication() and skips the callback
                // entirely; every other IOException is passed to it as status 500 with the stored
                // requestId.
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
