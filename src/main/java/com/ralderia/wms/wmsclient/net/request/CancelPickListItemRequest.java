/*
 * Cancels one picked goods line of a shipment document by sending the PickListItem and the session
 * cookie to the server in a blocking call. The response goes to processResponse. On an
 * IOException, executor is shut down, then a timeout restarts the application and other errors
 * reach the callback as code 500 with requestId.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

/**
 * Отменить выбранный товар в документа отгрузки.
 */
public class CancelPickListItemRequest  extends NetworkRequest<ServerResponse<Void>> {
    private final PickListItem pickListItem;

    public CancelPickListItemRequest(PickListItem pickListItem, NetworkCallback callback, String reqKey) {
        super(callback, reqKey);
        this.pickListItem = pickListItem;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<Void>> resp = api.cancelPickListItem(RetrofitHelper.getInstance().getCookie(), pickListItem).execute();
            processResponse(resp);
        } catch (IOException e) {
            // The stack trace is printed before any branch, so every I/O failure is logged whether
            // or not the app restarts.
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
