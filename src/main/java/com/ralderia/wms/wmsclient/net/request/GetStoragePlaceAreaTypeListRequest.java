/*
 * Fetches storage places filtered by storage area and type identifiers, which are passed to the
 * API as strings exactly as given, and hands the reply to the inherited processResponse. The
 * session cookie is read from the RetrofitHelper singleton when run executes, not at construction.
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

public class GetStoragePlaceAreaTypeListRequest extends NetworkRequest<List<ClientStoragePlace>> {
    private final String storageAreasId;
    private final String typesId;

    public GetStoragePlaceAreaTypeListRequest(String storageAreasId, String typesId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.storageAreasId = storageAreasId;
        this.typesId = typesId;
    }

    @Override
    public void run() {
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<ClientStoragePlace>> resp = api.getStoragePlaceAreaTypeList(
                    RetrofitHelper.getInstance().getCookie(), storageAreasId, typesId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor is shut down on both failure paths, before the restart or the error
            // report.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // No HTTP status exists after an IOException, so the callback receives the fixed
                // code 500 together with the exception and this request's id.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
