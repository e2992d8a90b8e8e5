/*
 * Loads a storage place together with its items, narrowed by a product id, sending the session
 * cookie and both ids, and hands the result to processResponse or reports the I/O failure.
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

public class GetStoragePlaceWithItemsProductRequest extends NetworkRequest<StoragePlace>
{
    private final UUID storagePlaceId;
    /**
     * Both ids are UUIDs, so swapping them at the constructor still compiles; the API call below
     * takes the storage place id first and the product id second.
     */
    private final UUID productId;

    public GetStoragePlaceWithItemsProductRequest(UUID storagePlaceId, UUID productId, NetworkCallback callback, final String requestId)
    {
        super(callback, requestId);
        this.storagePlaceId  = storagePlaceId;
        this.productId = productId;
    }

    @Override
    public void run()
    {
        // No callback means the request is never sent.
        if (getCallback() == null)
            return;

        API api = RetrofitHelper.getInstance().getApi();
        try
        {
            // Argument order matters here: cookie, storage place id, then product id.
            Response<StoragePlace> resp = api.getStoragePlaceWithItemsProduct(RetrofitHelper.getInstance().getCookie(), storagePlaceId, productId).execute();
            processResponse(resp);
        } catch (IOException e)
        {
            e.printStackTrace();
            // Shutdown precedes the branch, covering both the timeout restart and the code 500
            // report.
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
