/*
 * Asks the server to close a DocOrder, sending it with the session cookie held by RetrofitHelper.
 * run waits for the answer and gives it to processResponse. If the call throws an IOException,
 * executor is shut down, then a timeout restarts the application and other errors go to the
 * callback as status 500 tagged with requestId.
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
 * Запрос завершения документа.
 */
public class CloseDocOrderRequest extends NetworkRequest<ServerResponse<Void>> {

    private final DocOrder docOrder;

    /**
     * Конструктор.
     *
     * @param docOrder документ для завершения
     * @param callback обратный вызов запроса
     * @param reqKey   ключ запроса
     */
    public CloseDocOrderRequest(DocOrder docOrder, NetworkCallback callback, String reqKey) {
        super(callback, reqKey);
        this.docOrder = docOrder;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<String>> resp = api.closeDocOrder(RetrofitHelper.getInstance().getCookie(), docOrder).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                // The fixed 500 marks a client-side I/O failure, since no HTTP status was received
                // on this path.
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
