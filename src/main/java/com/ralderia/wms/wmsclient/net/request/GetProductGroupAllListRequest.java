/*
 * Fetches the complete ProductGroup list from getProductGroupAllList and hands the response to the
 * inherited processResponse. When no callback is set, it still shuts down the inherited executor
 * before returning. The executor therefore ends up shut down on that path and on every I/O
 * failure, the latter followed by a restart on timeout or a 500 report.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ProductGroup;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetProductGroupAllListRequest extends NetworkRequest<List<ProductGroup>> {

    public GetProductGroupAllListRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            // Shutdown happens before returning, so this path leaves the executor in the same
            // state as a failed call.
            executor.shutdown();
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<ProductGroup>> resp = api.getProductGroupAllList(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                this.restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }

    }
}
