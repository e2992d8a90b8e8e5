/*
 * Loads a storage place together with its items by id, sending the session cookie, and passes the
 * result to processResponse or the I/O failure to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.StoragePlace;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetStoragePlaceWithItemsRequest extends NetworkRequest<StoragePlace>
{
    /**
     * Id of the storage place whose items are requested; it is the only key sent.
     */
    private final UUID storagePlaceId;

    public GetStoragePlaceWithItemsRequest(UUID storagePlaceId, NetworkCallback callback, final String requestId)
    {
        super(callback, requestId);
        this.storagePlaceId = storagePlaceId;
    }

    @Override
    public void run()
    {
        // Without a callback run ends before any network call.
        if (getCallback() == null)
            return;

        API api = RetrofitHelper.getInstance().getApi();
        try
        {
            // execute() blocks the calling thread; HTTP error statuses still come back as a
            // Response here and are left to processResponse.
            Response<StoragePlace> resp = api.getStoragePlaceWithItems(RetrofitHelper.getInstance().getCookie(), storagePlaceId).execute();
            processResponse(resp);
        } catch (IOException e)
        {
            e.printStackTrace();
            // Shutdown comes first on every failure path; a timeout then restarts the application,
            // and anything else goes to the callback as code 500.
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
