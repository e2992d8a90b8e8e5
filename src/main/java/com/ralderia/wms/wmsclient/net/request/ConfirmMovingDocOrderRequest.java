/*
 * Confirms moving a document by sending the DocOrder, with the session cookie stored in
 * RetrofitHelper, to the server in one blocking call. The result goes to processResponse. If an
 * IOException occurs, executor is shut down. A timeout then calls restartApplication, while other
 * errors reach the callback as status 500 tagged with requestId.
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
 * Подтвердить перемещение документа.
 */
public class ConfirmMovingDocOrderRequest extends NetworkRequest<ServerResponse<Void>> {
    private final DocOrder docOrder;

    /**
     * Конструктор
     * @param docOrder документ для подтверждения
     * @param callback обратный вызов метода
     * @param reqKey - ключ метода
     */

    public ConfirmMovingDocOrderRequest(DocOrder docOrder, NetworkCallback callback, String reqKey) {
        super(callback, reqKey);
        this.docOrder = docOrder;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<String>> resp = api.confirmMovingDocOrder(RetrofitHelper.getInstance().getCookie(), docOrder).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // shutdown runs on every I/O failure before the branch, so neither the restart path
            // nor the error-report path skips it.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
