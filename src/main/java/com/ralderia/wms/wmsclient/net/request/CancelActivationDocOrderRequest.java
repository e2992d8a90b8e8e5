/*
 * Cancels the activation of a document order on the server, sending the order with the session
 * cookie and passing the reply, or an I/O failure, on to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrder;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class CancelActivationDocOrderRequest extends NetworkRequest<ServerResponse<Void>>
{
    /**
     * Order passed to the cancel call; it is set once in the constructor and never reassigned.
     */
    private final DocOrder docOrder;

    public CancelActivationDocOrderRequest(DocOrder docOrder, NetworkCallback callback, final String requestId)
    {
        super(callback, requestId);
        this.docOrder = docOrder;
    }

    @Override
    public void run()
    {
        API api = RetrofitHelper.getInstance().getApi();
        try
        {
            // execute() is Retrofit's blocking call, so the calling thread waits here until the
            // server replies or the transport fails with an IOException.
            Response<ServerResponse<String>> resp = api.cancelActivationDocOrder(RetrofitHelper.getInstance().getCookie(), docOrder).execute();
            processResponse(resp);
        } catch (IOException e)
        {
            e.printStackTrace();
            // Shutdown happens before the branch, so the executor is stopped on both the timeout
            // path and the error-report path.
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
