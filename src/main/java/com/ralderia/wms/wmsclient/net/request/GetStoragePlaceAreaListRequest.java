/*
 * Loads the ClientStoragePlace list for one storage area UUID using the session cookie and hands
 * the response to processResponse. A null callback ends run() early.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetStoragePlaceAreaListRequest extends NetworkRequest<List<ClientStoragePlace>> {
    private final UUID storageAreaId;

    public GetStoragePlaceAreaListRequest(UUID storageAreaId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.storageAreaId = storageAreaId;
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();
        try {
            // HTTP error replies do not throw from execute(); they reach processResponse like
            // successful ones, and only I/O failures go to the catch block.
            Response<List<ClientStoragePlace>> resp = api.getStoragePlaceAreaList(RetrofitHelper.getInstance().getCookie(), storageAreaId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // The timeout branch restarts the application instead of notifying the callback; other
            // IOExceptions are reported as 500.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
