/*
 * Cancels one picked tare line of a shipment document by sending the PickListTareItem with the
 * session cookie from RetrofitHelper. run blocks until the server answers, then passes the
 * response to processResponse. Any IOException shuts down executor. A SocketTimeoutException
 * triggers restartApplication, and the rest are reported to the callback as status 500 tagged with
 * requestId.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PickListTareItem;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

/**
 * Отменить выбранную тару в документа отгрузки.
 */
public class CancelPickListTareItemRequest  extends NetworkRequest<ServerResponse<Void>> {
    private final PickListTareItem pickListTareItem;

    public CancelPickListTareItemRequest(PickListTareItem pickListTareItem, NetworkCallback callback, String reqKey) {
        super(callback, reqKey);
        this.pickListTareItem = pickListTareItem;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Retrofit's execute runs on the calling thread, so run must not be called where
            // blocking is unacceptable.
            Response<ServerResponse<Void>> resp = api.cancelPickListTareItem(RetrofitHelper.getInstance().getCookie(), pickListTareItem).execute();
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
