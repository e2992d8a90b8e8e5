/*
 * Loads the pick-list replenishment listing as a FilteredTableResponse of
 * PickListItemProductSelectionAddress rows, filtered by a FilteredTableRequest. run attaches the
 * current cookie, blocks on execute and forwards the reply to processResponse. On an IOException
 * it shuts down the inherited executor, then restarts the application on a timeout or reports 500
 * to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PickListItemProductSelectionAddress;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostPickListItemReplenishmentListRequest extends NetworkRequest<FilteredTableResponse<PickListItemProductSelectionAddress>> {

    private final FilteredTableRequest params;

    public PostPickListItemReplenishmentListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        // The API is fetched from the RetrofitHelper singleton on each run rather than stored, so
        // the call uses whatever instance the singleton holds at that time.
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<FilteredTableResponse<PickListItemProductSelectionAddress>> resp =
                    api.postPickListItemReplenishmentList(RetrofitHelper.getInstance().getCookie(),
                            params).execute();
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
