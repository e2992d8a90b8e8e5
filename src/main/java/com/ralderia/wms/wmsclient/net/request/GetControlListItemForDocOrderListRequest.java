/*
 * Loads the inventory control-list items for one document order, sending the order id and the
 * session cookie in a blocking Retrofit call, and passes the list response to processResponse. A
 * socket timeout restarts the application; any other IOException is reported to the callback as
 * 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ControlListItemInventory;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetControlListItemForDocOrderListRequest extends NetworkRequest<ControlListItemInventory> {
    /**
     * Document order id fixed at construction and sent on each run.
     */
    private final UUID docOrderId;

    public GetControlListItemForDocOrderListRequest( UUID docOrderId, NetworkCallback callback, String requestId){
        super(callback, requestId);
        this.docOrderId = docOrderId;
    }

    @Override
    public void run() {
        // With no callback, the task ends before any network access.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<ControlListItemInventory>> response =
                    api.getControlListItemForDocOrderList(RetrofitHelper.getInstance().getCookie(), docOrderId).execute();
            processResponse(response);
        } catch (IOException ex) {
            ex.printStackTrace();
            // Shutdown is requested before the restart or the error report.
            executor.shutdown();

            if(ex instanceof SocketTimeoutException)
            {
                restartApplication();
            }
            else {
                getCallback().responseError(500, ex, requestId);
            }
        }
    }

}
