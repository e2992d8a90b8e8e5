/*
 * Sends one storage place to the server and hands the reply to the inherited processResponse. The
 * call runs synchronously in run and carries the cookie held by the RetrofitHelper singleton
 * alongside the place.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostStoragePlaceRequest extends NetworkRequest<ServerResponse<Void>> {
    private final ClientStoragePlace place;

    public PostStoragePlaceRequest(ClientStoragePlace place,NetworkCallback callback, String requestId) {
        super(callback,requestId);
        this.place = place;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> response = api.postStoragePlace(RetrofitHelper.getInstance().
                    getCookie(),place).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor is shut down before the branch on exception type, so a timeout and any
            // other IOException both end with it shut down.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) restartApplication();
            else  getCallback().responseError(500,e , requestId);
        }
    }

}
