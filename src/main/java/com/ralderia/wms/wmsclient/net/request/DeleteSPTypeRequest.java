/*
 * Deletes one SPType record on the server by its UUID in a blocking call and passes the response
 * to the inherited processResponse. An IOException shuts the inherited executor down, then either
 * restarts the application on a timeout or reports code 500 to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.SPType;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class DeleteSPTypeRequest extends NetworkRequest<SPType> {
    private final UUID sptypeId;

    public DeleteSPTypeRequest(UUID sptypeId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.sptypeId = sptypeId;
    }

    @Override
    public void run()
    {
        // With no callback there is nothing to report to, so run() returns before any network call
        // and the record is left in place.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();

        try {
            Response<ServerResponse<Void>> resp =
                    api.deleteSPType(
                            RetrofitHelper.getInstance().getCookie(), this.sptypeId
                            ).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) restartApplication();
            else getCallback().responseError(500, e, requestId);
        }
    }
}
