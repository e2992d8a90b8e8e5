/*
 * Loads the allow-more-receipted entries for one counterparty by sending the counterparty id and
 * the session cookie in a blocking Retrofit call, then hands the list response to processResponse.
 * On an IOException the executor is shut down; a socket timeout then restarts the application, and
 * any other I/O error is reported to the callback with code 500 and the request id.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.CounterpartyAllowMoreReceipted;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetCounterpartyAllowMoreReceiptedListForCounterpartyRequest extends NetworkRequest<CounterpartyAllowMoreReceipted> {
    /**
     * Counterparty whose entries are requested; it is set only in the constructor.
     */
    private final UUID counterpartyId;

    public GetCounterpartyAllowMoreReceiptedListForCounterpartyRequest( UUID counterpartyId, NetworkCallback callback, String requestId){
        super(callback,  requestId);
        this.counterpartyId = counterpartyId;
    }

    @Override
    public void run() {
        // Without a callback nothing is requested, so the error branch below never sees a missing
        // callback.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<CounterpartyAllowMoreReceipted>> response =
                    api.getCounterpartyAllowMoreReceiptedListForCounterparty(RetrofitHelper.getInstance().getCookie(), counterpartyId).execute();
            processResponse(response);
        } catch (IOException ex) {
            ex.printStackTrace();
            // Shutdown is requested before the failure is routed.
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
