/*
 * Posts an inventory DocOrder and receives a plain list of ProductSummary objects rather than a
 * ServerResponse wrapper, then passes that response to processResponse. The callback check at the
 * start skips the server call entirely when no listener is attached. Transport failures stop the
 * executor and then either restart the application on a timeout or report status 500.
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

public class PostFinishProductSummaryListForInventoryDocOrderRequest extends NetworkRequest<List<ProductSummary>> {

    /**
     * Inventory document sent as the request body.
     */
    private final DocOrder inventoryDocOrder;

    public PostFinishProductSummaryListForInventoryDocOrderRequest(DocOrder inventoryDocOrder, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.inventoryDocOrder = inventoryDocOrder;
    }

    @Override
    public void run() {
        // An early return here leaves the executor running, since shutdown happens only in the
        // catch block.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<ProductSummary>> resp = api.postFinishProductSummaryListForInventoryDocOrder(
                    RetrofitHelper.getInstance().getCookie(),
                    inventoryDocOrder
            ).execute();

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
