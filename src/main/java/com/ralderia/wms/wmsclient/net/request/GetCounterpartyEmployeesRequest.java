/*
 * Fetches the counterparty employee list, which needs no id, and forwards the Retrofit response to
 * processResponse. The request runs synchronously in run with the cookie from RetrofitHelper.
 * Transport errors stop the shared executor and end in either an application restart or an error
 * callback.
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

public class GetCounterpartyEmployeesRequest extends NetworkRequest<List<Counterparty>> {
    public GetCounterpartyEmployeesRequest(NetworkCallback callback, String tag) {
        super(callback, tag);
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();

        try {
            Response<List<Counterparty>> resp = api.getCounterpartyEmployees(RetrofitHelper.getInstance().getCookie()).execute();

            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // Завершаем все потоки
            executor.shutdown();
            // При превышении времени ожидания перезапускаем приложение
            if (e instanceof SocketTimeoutException) {
                // A SocketTimeoutException restarts the application and sends no error to the
                // callback; any other IOException, for example a ConnectException, is reported as
                // responseError(500, e, requestId).
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
