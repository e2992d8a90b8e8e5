/*
 * Asks the server to unblock one inventory storage place by its UUID, synchronously on whatever
 * thread runs run(). Every HTTP reply goes to the inherited processResponse, and only transport
 * failures are handled here.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class UnblockInventoryStoragePlaceRequest extends NetworkRequest<ServerResponse<Void>> {
    private final UUID placeId;

    public UnblockInventoryStoragePlaceRequest(UUID placeId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.placeId = placeId;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> resp = api.unblockInventoryStoragePlace(RetrofitHelper.getInstance().getCookie(), placeId).execute();

            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // Shutdown runs before either branch below, whichever kind of I/O failure occurred.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // Code 500 is supplied locally because no HTTP status exists when no reply
                // arrived; a timeout takes the restart branch instead.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
