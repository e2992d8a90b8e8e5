/*
 * Saves one counterparty by posting it with the RetrofitHelper cookie and waiting for a
 * ServerResponse without payload. Any reply goes to processResponse; on an IOException the
 * executor is shut down before a timeout calls restartApplication or another error reaches the
 * callback as code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

/**
 * Saves one counterparty.
 */
public class PostCounterpartyRequest extends NetworkRequest<ServerResponse<Void>> {
    private final Counterparty counterparty;

    public PostCounterpartyRequest(Counterparty counterparty, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.counterparty = counterparty;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The API method called is postSaveCounterparty; execute() blocks until a reply or a
            // failure.
            Response<ServerResponse<Void>> response = api.postSaveCounterparty(RetrofitHelper.getInstance().getCookie(),
                    counterparty).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                // The timeout path sends no error to the callback.
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
