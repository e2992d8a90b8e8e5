/*
 * Requests the consignee list of one counterparty and passes the Retrofit response to the
 * inherited processResponse. The call runs synchronously inside run, with the cookie from
 * RetrofitHelper as its first argument. A transport failure shuts down the shared executor, then
 * either restarts the application on a timeout or reports code 500 to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.CounterpartyConsignee;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetCounterpartyConsigneeListForCounterpartyRequest extends NetworkRequest<CounterpartyConsignee> {
    private final UUID counterpartyId;

    public GetCounterpartyConsigneeListForCounterpartyRequest(UUID counterpartyId, NetworkCallback callback, String tag) {
        super(callback, tag);
        this.counterpartyId = counterpartyId;
    }

    @Override
    public void run() {
        // With no callback there is nowhere to deliver a result, so run returns before any network
        // traffic.
        if (this.getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();

        try {
            // execute blocks this thread until the server answers; HTTP error statuses come back
            // as a Response, so only transport failures reach the catch block.
            Response<List<CounterpartyConsignee>> resp = api.getCounterpartyConsigneeListForCounterparty(RetrofitHelper.getInstance().getCookie(), counterpartyId).execute();

            processResponse(resp);
        } catch (IOException e) {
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
