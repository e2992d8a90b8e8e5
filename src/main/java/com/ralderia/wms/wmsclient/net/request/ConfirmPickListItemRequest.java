/*
 * Confirms one picked goods line of a shipment document. It sends the PickListItem and the session
 * cookie to the server and passes the blocking call's response, typed as ServerResponse of String,
 * to processResponse. An IOException shuts down executor. A timeout then restarts the application,
 * and other failures go to the callback as code 500 with requestId.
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
 * Подтвердить выбранный товар в документа отгрузки.
 */
public class ConfirmPickListItemRequest extends NetworkRequest<ServerResponse<String>> {
    private final PickListItem pickListItem;

    public ConfirmPickListItemRequest(PickListItem pickListItem, NetworkCallback callback, String reqKey)
    {
        super(callback, reqKey);
        this.pickListItem = pickListItem;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Uses the same item endpoint family as CancelPickListItemRequest, but this one
            // confirms the line instead of cancelling it.
            Response<ServerResponse<String>> resp = api.confirmPickListItem(RetrofitHelper.getInstance().getCookie(), pickListItem).execute();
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
