/*
 * Loads a single PackingKind by UUID through the shared Retrofit API and routes the outcome to the
 * callback passed in. run makes a blocking call and gives any received response to the inherited
 * processResponse. On an I/O failure it shuts down the inherited executor, then restarts the
 * application on a timeout or reports code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PackingKind;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetPackingKindRequest extends NetworkRequest<PackingKind> {

    private final UUID packingKindId;

    public GetPackingKindRequest(UUID packingKindId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.packingKindId = packingKindId;
    }

    @Override
    public void run() {
        // With no callback there is no one to receive a result, so the network call is skipped.
        if (getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<PackingKind> resp = api.getPackingKind(RetrofitHelper.getInstance().getCookie(), packingKindId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                this.restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }

    }
}
