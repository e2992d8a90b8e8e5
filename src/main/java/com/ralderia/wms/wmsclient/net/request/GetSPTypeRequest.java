/*
 * Loads one SPType by its UUID, sending the stored session cookie, and passes the Retrofit
 * Response to the inherited processResponse. When no callback is registered, run() returns before
 * any network call, so the error branch below never calls responseError on a null callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.SPType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetSPTypeRequest extends NetworkRequest<SPType> {
    private final UUID sptypeId;

    public GetSPTypeRequest(UUID sptypeId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.sptypeId = sptypeId;
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();

        try {
            Response<SPType> resp = api.getSPType(RetrofitHelper.getInstance().getCookie(), sptypeId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the executor is shut down first, before either the restart or the error
            // callback.
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
