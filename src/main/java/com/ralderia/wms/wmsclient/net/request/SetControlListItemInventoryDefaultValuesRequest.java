/*
 * Tells the server to apply default values to control list items for one inventory, identified by
 * its UUID, using the session cookie. The ServerResponse<Void> reply goes to the inherited
 * processResponse. Without a callback, run does nothing.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ControlListItem;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class SetControlListItemInventoryDefaultValuesRequest extends NetworkRequest<ControlListItem> {
    /**
     * The only identifier sent with the call. It selects which inventory's control list items get
     * the defaults.
     */
    private final UUID inventoryId;

    public SetControlListItemInventoryDefaultValuesRequest(UUID inventoryId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.inventoryId = inventoryId;
    }

    @Override
    public void run() {
        // An early return when no callback is set, so the server is not asked to apply defaults at
        // all.
        if (this.getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // A synchronous call with the cookie and inventoryId. The reply carries only the
            // ServerResponse envelope, with no data payload.
            Response<ServerResponse<Void>> resp = api.setControlListItemInventoryDefaultValues(RetrofitHelper.getInstance().getCookie(), inventoryId).execute();
            this.processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor is shut down. A timeout leads to restartApplication, and other I/O
            // failures go to responseError with status 500 and requestId.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, this.requestId);
            }
        }
    }

}
