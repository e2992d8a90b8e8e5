/*
 * Sends a DocOrder to the cancel endpoint with the current session cookie and gives the blocking
 * call's response to processResponse. If the call throws an IOException, executor is shut down. A
 * socket timeout then calls restartApplication, and every other I/O error is reported to the
 * callback as status 500 with requestId.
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

/**
 * Запрос отмены документа.
 */
public class CancelDocOrderRequest extends NetworkRequest<ServerResponse<Void>> {

    private final DocOrder docOrder;

    /**
     * Конструктор.
     *
     * @param docOrder документ для Отменения
     * @param callback обратный вызов запроса
     * @param reqKey   ключ запроса
     */
    public CancelDocOrderRequest(DocOrder docOrder, NetworkCallback callback, String reqKey) {
        super(callback, reqKey);
        this.docOrder = docOrder;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The cookie comes from RetrofitHelper at this moment; if no login has stored one yet,
            // whatever getCookie returns is sent unchanged.
            Response<ServerResponse<String>> resp = api.cancelDocOrder(RetrofitHelper.getInstance().getCookie(), docOrder).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
