/*
 * Deletes a saved filter by its id on the server, using the session cookie, and hands the reply to
 * processResponse or the failure to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.config.SavedFilter;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class DeleteSavedFilterRequest extends NetworkRequest<SavedFilter>
{
    /**
     * Only this id is sent to the server; no filter object is involved in the delete.
     */
    private final UUID savedFilterId;

    public DeleteSavedFilterRequest(UUID savedFilterId, NetworkCallback callback, String requestID)
    {
        super(callback, requestID);
        this.savedFilterId = savedFilterId;
    }

    @Override
    public void run()
    {
        // With no callback nobody can receive the result, so run returns before any network call
        // is made.
        if (getCallback() == null)
            return;

        API api = RetrofitHelper.getInstance().getApi();
        try
        {
            // The reply carries no payload (Void), so success or failure is conveyed only by the
            // response itself.
            Response<ServerResponse<Void>> resp = api.deleteSavedFilter(RetrofitHelper.getInstance().getCookie(), savedFilterId).execute();
            processResponse(resp);
        } catch (IOException e)
        {
            e.printStackTrace();
            executor.shutdown();
            // A timeout restarts the application; every other IOException goes to the callback as
            // code 500 with the exception and request id.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
