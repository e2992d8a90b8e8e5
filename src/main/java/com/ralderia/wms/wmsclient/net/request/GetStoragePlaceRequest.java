/*
 * Loads one storage place by its id, sending the session cookie, and hands the typed result to
 * processResponse or the I/O failure to the callback.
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

public class GetStoragePlaceRequest extends NetworkRequest<StoragePlace>
{
    /**
     * Id of the storage place to load; fixed at construction.
     */
    private final UUID storagePlaceId;

    public GetStoragePlaceRequest(UUID storagePlaceId, NetworkCallback callback, final String requestId)
    {
        super(callback, requestId);
        this.storagePlaceId = storagePlaceId;
    }

    @Override
    public void run()
    {
        // A missing callback skips the request, since there would be nobody to receive the result.
        if (getCallback() == null)
            return;

        API api = RetrofitHelper.getInstance().getApi();
        try
        {
            // execute() runs synchronously on the current thread, so this call blocks until the
            // storage place arrives or the connection fails.
            Response<StoragePlace> resp = api.getStoragePlace(RetrofitHelper.getInstance().getCookie(), storagePlaceId).execute();
            processResponse(resp);
        } catch (IOException e)
        {
            e.printStackTrace();
            // Shutdown happens on both failure paths; then a timeout restarts the application and
            // any other IOException is reported as code 500.
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
