/*
 * Fetches the entity type list from getEntityTypeList, as opposed to the getEntityTypeAllList
 * endpoint. run() reads the API and cookie at call time, executes synchronously and forwards the
 * response to processResponse. A transport failure becomes code 500 with the exception message and
 * request id.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.EntityType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public class GetEntityTypeListRequest extends NetworkRequest<List<EntityType>> {
    public GetEntityTypeListRequest(NetworkCallback callback,
                                    String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        // No callback means nothing is sent.
        if(getCallback() == null) return;
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<EntityType>> resp = api.getEntityTypeList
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
