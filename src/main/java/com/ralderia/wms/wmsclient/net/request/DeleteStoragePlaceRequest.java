/*
 * Deletes one storage place on the server by its UUID in a blocking call and hands the HTTP
 * response to the inherited processResponse. On an IOException the inherited executor is shut
 * down, then a timeout restarts the application and any other failure goes to the callback as code
 * 500.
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

public class DeleteStoragePlaceRequest extends NetworkRequest<ServerResponse<Void>> {
    private final UUID placeId;

    public DeleteStoragePlaceRequest(UUID placeId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.placeId = placeId;
    }

    @Override
    public void run()
    {
        API api = RetrofitHelper.getInstance().getApi();

        try {
            // execute() blocks until the server answers. Error statuses arrive as a normal
            // Response for processResponse, not as an exception.
            Response<ServerResponse<Void>> resp =
                    api.deleteStoragePlace(
                            RetrofitHelper.getInstance().getCookie(), this.placeId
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
