/*
 * Requests a filtered table of exchange reports with the session cookie and passes the Retrofit
 * response to processResponse. Unlike most of the sibling requests, run() first checks for a
 * callback and returns without contacting the server when none is set. When a call is made, a
 * timeout restarts the application and any other I/O error is reported as status 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Exchange1CReport;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostExchange1CReportRequest extends NetworkRequest<FilteredTableResponse<Exchange1CReport>> {

    /**
     * Criteria for the report table, passed through unchanged as the POST body.
     */
    private final FilteredTableRequest params;

    public PostExchange1CReportRequest(final FilteredTableRequest params,
                                       final NetworkCallback callback,
                                       final String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        // Without a callback the request returns here, so no network traffic happens and the
        // executor is not shut down.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<FilteredTableResponse<Exchange1CReport>> resp = api.postExchenge1cReportsRequest(
                    RetrofitHelper.getInstance().getCookie(),
                    params
            ).execute();

            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor is shut down before the branch, so both failure paths end it.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }

    }
}
