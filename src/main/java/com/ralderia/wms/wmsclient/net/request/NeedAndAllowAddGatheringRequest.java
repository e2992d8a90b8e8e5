/*
 * Asks the server, for one document order id, whether an additional gathering is both needed and
 * allowed, and passes the Boolean reply to processResponse. A missing callback shuts the executor
 * down before returning, and I/O failures restart the application or go to the callback as code
 * 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class NeedAndAllowAddGatheringRequest extends NetworkRequest<Boolean>
{
    /**
     * Document order the question is asked about; it is the only value sent besides the cookie.
     */
    private final UUID docOrderId;

    public NeedAndAllowAddGatheringRequest(final UUID docOrderId, final NetworkCallback callback, final String requestId)
    {
        super(callback, requestId);
        this.docOrderId = docOrderId;
    }

    @Override
    public void run()
    {
        if (getCallback() == null)
        {
            // Here the executor is shut down even on the early return, so it is stopped whether or
            // not a request is made.
            executor.shutdown();
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();
        try
        {
            // The answer is a plain Boolean body with no ServerResponse wrapper; execute() blocks
            // until it arrives.
            Response<Boolean> resp = api.needAndAllowAddGathering(RetrofitHelper.getInstance().getCookie(), docOrderId).execute();
            processResponse(resp);
        } catch (IOException e)
        {
            e.printStackTrace();
            // Shutdown precedes the branch: a timeout restarts the application, while any other
            // IOException is reported with code 500 and the request id.
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
