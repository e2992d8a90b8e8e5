/*
 * Fetches the entity type list from the getEntityTypeAllList endpoint, which is separate from the
 * getEntityTypeList endpoint used by the plain list request. run() executes the call synchronously
 * with the session cookie and forwards the response to processResponse. An IOException is reported
 * as code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.EntityType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public class GetEntityTypeAllListRequest extends NetworkRequest<List<EntityType>> {
    public GetEntityTypeAllListRequest(NetworkCallback callback,
                                       String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        // With no callback the result could not be delivered, so the call is skipped.
        if(getCallback() == null) return;
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<EntityType>> resp = api.getEntityTypeAllList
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
