/*
 * Asks the server to create regulatory replenishment assignments selected by a
 * FilteredTableRequest and delivers the resulting ServerResponse<String> to the callback. run
 * sends the filter with the current session cookie, blocks until the reply arrives and then hands
 * it to processResponse. I/O failures take the same timeout-or-error branch as the other requests.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ServerResponse;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostCreateRegulatoryReplenishmentAssignmentsRequest extends NetworkRequest<ServerResponse<String>> {

    private final FilteredTableRequest params;

    public PostCreateRegulatoryReplenishmentAssignmentsRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<ServerResponse<String>> resp =
                    api.postCreateRegulatoryReplenishmentAssignments(RetrofitHelper.getInstance().getCookie(),
                            params).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The inherited executor is shut down before the branch runs, for timeouts and other
            // I/O errors alike.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
