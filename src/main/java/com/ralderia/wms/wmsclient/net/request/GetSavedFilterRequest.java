/*
 * Loads the saved filter belonging to a model metadata id from the server and hands it to
 * processResponse, or reports the I/O failure to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.config.SavedFilter;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetSavedFilterRequest extends NetworkRequest<SavedFilter>
{
    /**
     * Lookup key for the filter; it is a model metadata id, not the id of the filter itself.
     */
    private final UUID modelMetaDataId;

    public GetSavedFilterRequest(UUID modelMetaDataId, NetworkCallback callback, String requestID)
    {
        super(callback, requestID);
        this.modelMetaDataId = modelMetaDataId;
    }

    @Override
    public void run()
    {
        // No callback means no receiver, so the request is skipped entirely.
        if (getCallback() == null)
            return;

        API api = RetrofitHelper.getInstance().getApi();
        try
        {
            // The session cookie goes first and the metadata id second; execute() blocks until the
            // filter arrives or the transport fails.
            Response<SavedFilter> resp = api.getSavedFilter(RetrofitHelper.getInstance().getCookie(), modelMetaDataId).execute();
            processResponse(resp);
        } catch (IOException e)
        {
            e.printStackTrace();
            // Shutdown runs before the timeout check, on every failure path.
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
