/*
 * Confirms an inventory by sending its DocOrder with the session cookie from RetrofitHelper. run
 * blocks on the call and forwards the response to processResponse. On an I/O error, executor is
 * shut down. A timeout then restarts the application, and other failures reach the callback as
 * code 500 with requestId.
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
 * Подтвердить инвентаризацию.
 */
public class ConfirmInventoryRequest extends NetworkRequest<ServerResponse<Void>> {
    private final DocOrder docOrder;

    public ConfirmInventoryRequest(DocOrder docOrder, NetworkCallback callback, String reqKey) {
        super(callback, reqKey);
        this.docOrder = docOrder;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<String>> resp = api.confirmInventory(RetrofitHelper.getInstance().getCookie(), docOrder).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                // SocketTimeoutException is a subclass of IOException, so it must be tested inside
                // this catch rather than caught separately after it.
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
