/*
 * Fetches one SPTypeType by a String identifier rather than a UUID, and hands the Retrofit
 * Response to processResponse. A missing callback ends run() before the API is even looked up.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.SPTypeType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class GetSPTypeTypeRequest extends NetworkRequest<SPTypeType> {
    /**
     * Sent to api.getSPTypeType exactly as given; nothing here parses or checks its format.
     */
    private final String typeId;

    public GetSPTypeTypeRequest(String typeId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.typeId = typeId;
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();

        try {
            Response<SPTypeType> resp = api.getSPTypeType(RetrofitHelper.getInstance().getCookie(), typeId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // The timeout check decides between two exits: a timeout restarts the application, and
            // anything else reaches the callback as code 500 with this requestId.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
