/*
 * Requests the inventory control-list items that make up the difference list for one document
 * order, using a blocking Retrofit call with the session cookie, and passes the response to
 * processResponse. On an IOException the executor is shut down; a timeout then restarts the
 * application, and any other failure is reported to the callback as 500.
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

public class GetControlListItemInventoryForDocOrderDifferenceListRequest extends NetworkRequest<ControlListItemInventory> {
    /**
     * Order id sent with every call; it cannot change after construction.
     */
    private final UUID docOrderId;

    public GetControlListItemInventoryForDocOrderDifferenceListRequest( UUID docOrderId, NetworkCallback callback, String requestId){
        super(callback,requestId);
        this.docOrderId = docOrderId;
    }

    @Override
    public void run() {
        // A request built without a callback returns here and never reaches the network.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<ControlListItemInventory>> response =
                    api.getControlListItemInventoryForDocOrderDifferenceList(RetrofitHelper.getInstance().getCookie(), docOrderId).execute();
            processResponse(response);
        } catch (IOException ex) {
            ex.printStackTrace();
            executor.shutdown();

            // Only a socket timeout leads to a restart, and the callback is not told about it; all
            // other I/O errors get responseError with the request id.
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
