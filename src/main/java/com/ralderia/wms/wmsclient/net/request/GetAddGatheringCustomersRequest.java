/*
 * Fetches a list of counterparties from the add-gathering customers endpoint using only the
 * session cookie, and passes the typed list to processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetAddGatheringCustomersRequest extends NetworkRequest<List<Counterparty>>
{
    public GetAddGatheringCustomersRequest(NetworkCallback callback, String requestId)
    {
        super(callback, requestId);
    }

    @Override
    public void run()
    {
        API api = RetrofitHelper.getInstance().getApi();
        try
        {
            // execute() blocks until the list arrives or the connection fails; the body is
            // delivered already typed as List<Counterparty>.
            Response<List<Counterparty>> resp = api.getAddGatheringCustomersRequest(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(resp);
        } catch (IOException e)
        {
            e.printStackTrace();
            executor.shutdown();
            // On a timeout the application is restarted and the callback is not called; other I/O
            // failures reach responseError with code 500.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
