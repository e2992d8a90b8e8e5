/*
 * Obtains the next inventory code from the server as a String through a synchronous Retrofit call.
 * The request carries only the session cookie. Success and HTTP-level outcomes go to
 * processResponse, while thrown I/O errors are handled here.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class GetNextInventoryCodeRequest extends NetworkRequest<String> {

    public GetNextInventoryCodeRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<String> response = api.getNextInventoryCode(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // Every non-timeout I/O error is reported with the fixed code 500; for example, an
                // unknown host gives responseError(500, e, requestId).
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
