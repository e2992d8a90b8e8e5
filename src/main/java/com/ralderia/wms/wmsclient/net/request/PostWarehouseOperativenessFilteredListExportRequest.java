/*
 * Posts a FilteredTableRequest to the export endpoint for warehouse operativeness records and
 * passes the FilteredTableResponse reply to the inherited processResponse. It builds the same body
 * as the plain filtered list request and differs only in the API method it calls. The session
 * cookie from the shared RetrofitHelper instance goes with the call.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.WarehouseOperativeness;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostWarehouseOperativenessFilteredListExportRequest extends NetworkRequest<FilteredTableResponse<WarehouseOperativeness>> {
    private final FilteredTableRequest params;

    public PostWarehouseOperativenessFilteredListExportRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The filter parameters are sent exactly as given. execute() blocks until the server
            // answers or the socket times out.
            Response<FilteredTableResponse<WarehouseOperativeness>> resp = api.postWarehouseOperativenessFilteredListExport(RetrofitHelper.getInstance().getCookie(), params).execute();
            this.processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // After an I/O error the executor is shut down. A timeout leads to restartApplication,
            // and every other I/O failure is reported to the callback with status 500 and this
            // request's id.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, this.requestId);
            }
        }

    }
}
