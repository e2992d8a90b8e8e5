/*
 * Posts one ControlListItem to the finish-quantity-inventory endpoint and reports back through the
 * NetworkCallback tagged with requestId. run() makes a single blocking Retrofit call that carries
 * the session cookie from the RetrofitHelper singleton, then hands the Response to the inherited
 * processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;

import retrofit2.Response;

public class PostControlListItemFinishQuantityInventoryRequest extends NetworkRequest<ServerResponse<Void>> {

    private final ControlListItem controlListItem;

    public PostControlListItemFinishQuantityInventoryRequest(ControlListItem controlListItem, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.controlListItem = controlListItem;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> response = api.postControlListItemFinishQuantityInventory(RetrofitHelper.getInstance().getCookie(), controlListItem).execute();
            processResponse(response);

        } catch (IOException e) {
            // No HTTP response exists on this path, so the 500 is chosen here on the client rather
            // than returned by the server, and the executor is shut down before the callback
            // fires.
            e.printStackTrace();
            executor.shutdown();
            getCallback().responseError(500, e.getMessage(), requestId);
        }
    }
}
