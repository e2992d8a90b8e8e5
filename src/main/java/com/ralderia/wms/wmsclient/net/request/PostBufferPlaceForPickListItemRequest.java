/*
 * Sends one PickListItem to the buffer-place endpoint and passes the server's list of pick-list
 * items to the callback. makeRequest starts the single worker thread that runs run. run posts the
 * item with the stored cookie, and processResponse chooses between responseDone and responseError.
 * Thrown I/O errors lead to an application restart or a status-500 callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PickListItem;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class PostBufferPlaceForPickListItemRequest extends NetworkRequest<FilteredTableResponse<PickListItem>> {
    /**
     * Pick-list item sent as the request body.
     */
    private final PickListItem item;

    public PostBufferPlaceForPickListItemRequest(PickListItem item, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.item = item;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // On success the parsed List of PickListItem is what responseDone receives as the
            // body.
            Response<List<PickListItem>> resp = api.postBufferPlaceForPickListItem(RetrofitHelper.getInstance().getCookie(), item).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Timeout restarts the application; other I/O errors reach the callback as 500.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
                return;
            }
            getCallback().responseError(500, e, requestId);
        }
    }
}
