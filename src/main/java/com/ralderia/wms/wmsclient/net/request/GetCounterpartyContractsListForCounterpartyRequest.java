/*
 * Loads the contracts of one counterparty by its UUID and hands the Retrofit response to
 * processResponse. The request is sent with execute inside run, so it occupies the calling thread
 * until it finishes. On an IOException the shared executor is shut down, and the application
 * restarts for a timeout while any other failure goes to the callback as error 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.CounterpartyContract;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetCounterpartyContractsListForCounterpartyRequest extends NetworkRequest<CounterpartyContract> {
    private final UUID counterpartyId;

    public GetCounterpartyContractsListForCounterpartyRequest(UUID counterpartyId, NetworkCallback callback, String tag) {
        super(callback, tag);
        this.counterpartyId = counterpartyId;
    }

    @Override
    public void run() {
        // Returning early keeps the request from running when no callback can receive the result
        // or the error.
        if (this.getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();

        try {
            Response<List<CounterpartyContract>> resp = api.getCounterpartyContractsListForCounterparty(RetrofitHelper.getInstance().getCookie(), counterpartyId).execute();

            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // Завершаем все потоки
            executor.shutdown();
            // При превышении времени ожидания перезапускаем приложение
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // Code 500 here is a fixed value for a transport failure such as a refused
                // connection, not a status sent by the server.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
