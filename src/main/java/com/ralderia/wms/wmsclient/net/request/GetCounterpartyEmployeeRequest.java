/*
 * Fetches the employee counterparty list through the shared Retrofit API, sending the stored
 * session cookie, and passes the response to the inherited processResponse. An I/O failure is
 * instead reported to the callback as HTTP 500, with the exception message and the request id.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import retrofit2.Response;

/**
 * Fetches the employee counterparty list with no id sent. The request carries only the session cookie.
 */
public class GetCounterpartyEmployeeRequest extends NetworkRequest<List<Counterparty>> {

    public GetCounterpartyEmployeeRequest(NetworkCallback networkCallback, String requestId) {
        super(networkCallback, requestId);
    }

    @Override
    public void run() {
        final API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() blocks the current thread until the server answers or the call fails.
            Response<List<Counterparty>> response = api.getCounterpartyEmployees(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            // The inherited executor is shut down before the callback learns of the error.
            executor.shutdown();
            getCallback().responseError(HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage(), requestId);
        }
    }
}
