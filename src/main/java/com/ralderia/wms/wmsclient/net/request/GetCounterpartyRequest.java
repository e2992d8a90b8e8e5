/*
 * Retrieves a single counterparty by UUID and passes the response to processResponse. run blocks
 * on execute with the cookie from RetrofitHelper. If sending or reading fails with an IOException,
 * the shared executor is shut down; a timeout then triggers an application restart, and other
 * failures go to the callback as code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Counterparty;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetCounterpartyRequest extends NetworkRequest<Counterparty> {
    private final UUID counterpartyId;

    public GetCounterpartyRequest(UUID counterpartyId, NetworkCallback callback, String tag) {
        super(callback, tag);
        this.counterpartyId = counterpartyId;
    }

    @Override
    public void run() {
        // Without a callback the request is skipped entirely, so nothing is sent.
        if (this.getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();

        try {
            Response<Counterparty> resp = api.getCounterparty(RetrofitHelper.getInstance().getCookie(), counterpartyId).execute();

            processResponse(resp);
        } catch (IOException e) {
            // Logging and the executor shutdown come before the timeout check, so every
            // IOException triggers them, whichever branch follows.
            e.printStackTrace();
            // Завершаем все потоки
            executor.shutdown();
            // При превышении времени ожидания перезапускаем приложение
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
