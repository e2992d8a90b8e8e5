/*
 * Fetches the short form of the storage place list for the given storage area and type identifiers
 * and passes the blocking call's reply to the inherited processResponse. The callback must be
 * non-null, since it is checked before any network work and is used for error reporting.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetStoragePlaceAreaTypeShortListRequest extends NetworkRequest<List<ClientStoragePlace>> {
    private final String storageAreasId;
    private final String typesId;

    public GetStoragePlaceAreaTypeShortListRequest(String storageAreasId, String typesId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.storageAreasId = storageAreasId;
        this.typesId = typesId;
    }

    @Override
    public void run() {
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<ClientStoragePlace>> resp = api.getStoragePlaceAreaTypeShortList(
                    RetrofitHelper.getInstance().getCookie(), storageAreasId, typesId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // Shutdown happens before the timeout check, so the inherited executor stops whether
            // the application restarts or an error is reported.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
