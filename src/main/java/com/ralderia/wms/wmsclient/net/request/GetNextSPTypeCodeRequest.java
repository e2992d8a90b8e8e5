/*
 * Requests the next SP type code from the server as a plain string, sending the session cookie,
 * and delivers the reply through processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class GetNextSPTypeCodeRequest extends NetworkRequest<String>
{
    public GetNextSPTypeCodeRequest(NetworkCallback callback, String requestId)
    {
        super(callback, requestId);
    }

    @Override
    public void run()
    {
        // A missing callback ends run early, before any network traffic.
        if (getCallback() == null)
            return;

        API api = RetrofitHelper.getInstance().getApi();
        try
        {
            // The body arrives as a bare String with no ServerResponse wrapper around it.
            Response<String> resp = api.getNextSPTypeCode(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(resp);
        } catch (IOException e)
        {
            e.printStackTrace();
            executor.shutdown();
            // Timeouts restart the application; other I/O errors are reported to the callback as
            // code 500.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
