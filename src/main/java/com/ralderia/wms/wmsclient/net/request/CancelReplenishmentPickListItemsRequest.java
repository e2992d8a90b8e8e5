/*
 * Asks the server to cancel replenishment pick list items, sending only the session cookie, and
 * reports the outcome through the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class CancelReplenishmentPickListItemsRequest extends NetworkRequest<ServerResponse<String>>
{
    public CancelReplenishmentPickListItemsRequest(final NetworkCallback callback, final String requestId)
    {
        super(callback, requestId);
    }

    @Override
    public void run()
    {
        API api = RetrofitHelper.getInstance().getApi();
        try
        {
            // Retrofit's execute() returns normally even for HTTP error statuses; those reach
            // processResponse, and only transport failures land in the catch block.
            Response<ServerResponse<String>> resp = api.cancelReplenishmentPickListItems(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(resp);
        } catch (IOException e)
        {
            e.printStackTrace();
            executor.shutdown();
            // SocketTimeoutException is a subclass of IOException, so a single catch with an
            // instanceof test separates it: a timeout restarts the application instead of calling
            // the callback.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
