/*
 * Retrieves one entity type by UUID. The id is stored at construction and sent with the session
 * cookie in a blocking Retrofit call. The response goes to processResponse, and an IOException is
 * reported to the callback as code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.EntityType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.util.UUID;

import retrofit2.Response;

public class GetEntityTypeRequest extends NetworkRequest<EntityType> {
    private final UUID entityTypeId;

    public GetEntityTypeRequest(UUID entityTypeId,
                                NetworkCallback callback,
                                String requestId) {
        super(callback, requestId);
        this.entityTypeId = entityTypeId;
    }

    @Override
    public void run() {
        // Returning here when no callback is set avoids both a wasted request and a null callback
        // in the catch block.
        if(getCallback() == null) return;
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<EntityType> resp = api.getEntityType
                    (RetrofitHelper.getInstance().getCookie(), entityTypeId).execute();
            processResponse(resp);
        }
        catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // The 500 is chosen locally for a failed transport, not read from any server reply.
            getCallback().responseError(500, e.getMessage(), requestId);
        }
    }
}
