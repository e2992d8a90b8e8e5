/*
 * Deletes one storage area on the server by its UUID in a blocking call and passes the HTTP
 * response to the inherited processResponse. An IOException shuts the inherited executor down,
 * then restarts the application on a timeout or reports code 500 to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class DeleteStorageAreaRequest extends NetworkRequest<ServerResponse<Void>> {
    private final UUID areaId;

    public DeleteStorageAreaRequest(UUID areaId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.areaId = areaId;
    }

    @Override
    public void run()
    {
        API api = RetrofitHelper.getInstance().getApi();

        try {
            Response<ServerResponse<Void>> resp =
                    api.deleteStorageArea(
                            RetrofitHelper.getInstance().getCookie(), this.areaId
                    ).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // SocketTimeoutException is itself an IOException, so it has to be told apart inside
            // this catch. The timeout path restarts instead of calling the callback.
            if (e instanceof SocketTimeoutException) restartApplication();
            else getCallback().responseError(500, e, requestId);
        }
    }
}
