/*
 * Posts one corrected pick list item with the RetrofitHelper cookie and blocks for a
 * ServerResponse carrying a string, which goes to processResponse. An IOException shuts down the
 * executor and then either calls restartApplication on a timeout or reports code 500 to the
 * callback.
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
 * Posts the correction of one pick list item.
 */
public class PostCorrectionPickListItemRequest extends NetworkRequest<ServerResponse<String>> {
    /**
     * Item sent to the correction call, held by reference from the constructor.
     */
    private final PickListItem pickListItem;

    public PostCorrectionPickListItemRequest(PickListItem pickListItem, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.pickListItem = pickListItem;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // A non-2xx reply returns normally here; only transport errors throw.
            Response<ServerResponse<String>> response = api.postCorrectionPickListItem(RetrofitHelper.getInstance().getCookie(),
                    pickListItem).execute();
            processResponse(response);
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
