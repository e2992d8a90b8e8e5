/*
 * Lists the items belonging to one entity, identified by UUID. The id is fixed at construction;
 * run() reads the API and cookie from the RetrofitHelper singleton, executes the call
 * synchronously and forwards the response to processResponse. An IOException becomes a code 500
 * error sent to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetEntityItemListForEntityRequest extends NetworkRequest<List<EntityItem>> {
    private final UUID entityId;

    public GetEntityItemListForEntityRequest(UUID entityId,
                                             NetworkCallback callback,
                                             String requestId) {
        super(callback, requestId);
        this.entityId = entityId;
    }

    @Override
    public void run() {
        // Nothing is fetched when no callback is set, since the result would have nowhere to go.
        if(getCallback() == null) return;
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<EntityItem>> resp = api.getEntityItemListForEntity
                    (RetrofitHelper.getInstance().getCookie(), entityId).execute();
            processResponse(resp);
        }
        catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // getMessage() can return null for an IOException, so the callback may receive a null
            // message alongside the 500.
            getCallback().responseError(500, e.getMessage(), requestId);
        }
    }
}
