/*
 * Posts a PackingKind with the session cookie and forwards the empty-payload ServerResponse to the
 * shared handling in NetworkRequest. Transport failures stop the inherited executor, and then
 * either restart the application on a timeout or report the exception to the callback as status
 * 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PackingKind;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostPackingKindRequest extends NetworkRequest<ServerResponse<Void>> {
    /**
     * Packing kind to save, sent as the POST body.
     */
    private final PackingKind packingKind;

    public PostPackingKindRequest(final PackingKind packingKind,
                           final NetworkCallback callback,
                           final String requestId) {
        super(callback, requestId);
        this.packingKind = packingKind;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Runs synchronously, so an HTTP error status still returns a Response and is handled
            // by processResponse.
            Response<ServerResponse<Void>> resp = api.postPackingKind(
                    RetrofitHelper.getInstance().getCookie(),
                    packingKind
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
