/*
 * Fetches the storage areas with their selection addresses for a set of warehouses, sending the
 * session cookie and the warehouse ids as one string, and passes the typed list to
 * processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetStorageAreaSelectionAddressesListForWarehousesRequest extends NetworkRequest<List<ClientStorageArea>>
{
    /**
     * All warehouse ids travel in this single String, which is passed through unchanged; any
     * combining of several ids has to be done by the caller.
     */
    private final String warehouseIds;

    public GetStorageAreaSelectionAddressesListForWarehousesRequest(String warehouseIds, NetworkCallback callback, final String requestId)
    {
        super(callback, requestId);
        this.warehouseIds = warehouseIds;
    }

    @Override
    public void run()
    {
        // Without a callback run returns before contacting the server.
        if (getCallback() == null)
            return;

        API api = RetrofitHelper.getInstance().getApi();
        try
        {
            // The list comes back already typed as ClientStorageArea elements, so no conversion is
            // done here.
            Response<List<ClientStorageArea>> resp = api.getStorageAreaSelectionAddressesListForWarehouses(RetrofitHelper.getInstance().getCookie(), warehouseIds).execute();
            processResponse(resp);
        } catch (IOException e)
        {
            e.printStackTrace();
            // Stopping the executor comes before the branch, so both the restart and the error
            // report happen after it is shut down.
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
