/*
 * Fetches a single entity type from the getEntityTypeDefault endpoint, which takes only the
 * session cookie. run() blocks on the Retrofit call and hands the response to processResponse. On
 * IOException it prints the trace, shuts down the inherited executor and reports code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.EntityType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;

import retrofit2.Response;

public class GetEntityTypeDefaultRequest extends NetworkRequest<EntityType> {
    public GetEntityTypeDefaultRequest(NetworkCallback callback,
                                       String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        // Skipping the call when there is no callback also keeps the catch block from calling a
        // null callback.
        if(getCallback() == null) return;
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<EntityType> resp = api.getEntityTypeDefault
                    (RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(resp);
        }
        catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            getCallback().responseError(500, e.getMessage(), requestId);
        }
    }
}
