/*
 * Posts a PickListItem and receives a list of pick list items from the server, which is passed to
 * processResponse. The session cookie is attached to the call, and I/O failures stop the executor
 * before either restarting the application on a timeout or reporting a 500 error to the callback.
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

public class PostNextPlaceForPickListItemRequest extends NetworkRequest<FilteredTableResponse<PickListItem>> {

    /**
     * Item whose next place is requested; it is sent as the POST body.
     */
    private final PickListItem item;

    public PostNextPlaceForPickListItemRequest(final PickListItem item,
                                  final NetworkCallback callback,
                                  final String requestId) {
        super(callback, requestId);
        this.item = item;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() blocks the current thread; only a missing response, not an error status,
            // results in an IOException.
            Response<List<PickListItem>> resp = api.postNextPlaceForPickListItem(
                    RetrofitHelper.getInstance().getCookie(),
                    item
            ).execute();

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
