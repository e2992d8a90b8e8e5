/*
 * Posts the same kind of filter criteria used for the report listing to the export endpoint, and
 * hands the response to processResponse. No callback check is made before the call, so the request
 * goes out whether or not a listener is attached.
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

public class PostExportExchange1CReportRequest extends NetworkRequest<Exchange1CReport> {

    /**
     * Filter criteria that select which reports are exported; the object is sent as given.
     */
    private final FilteredTableRequest params;

    public PostExportExchange1CReportRequest(final FilteredTableRequest params,
                                       final NetworkCallback callback,
                                       final String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<FilteredTableResponse<Exchange1CReport>> resp = api.postExportExchange1CReport(
                    RetrofitHelper.getInstance().getCookie(),
                    params
            ).execute();

            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // A socket timeout leads to an application restart instead of an error callback, so in
            // that case the caller never receives responseError for this requestId.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }

    }
}
