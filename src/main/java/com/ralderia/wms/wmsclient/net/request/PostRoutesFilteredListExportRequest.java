/*
 * Requests an export of the filtered route list: the FilteredTableRequest is posted with the
 * session cookie, and the resulting Response, typed as a Route table, is passed to
 * processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Route;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostRoutesFilteredListExportRequest extends NetworkRequest<FilteredTableResponse<Route>> {
    /**
     * Unlike the product export, no type string accompanies these parameters.
     */
    private final FilteredTableRequest params;
    public PostRoutesFilteredListExportRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() runs synchronously; only transport failures, not HTTP error codes, end up
            // in the catch.
            Response<FilteredTableResponse<Route>> resp = api
                .postRoutesFilteredListExport(RetrofitHelper.getInstance().getCookie(), params).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Checked after shutdown, so both the restart and the 500 callback follow it.
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
