/*
 * Sends a filtered-table query to the export endpoint for the statement of products in a storage
 * area and receives StatementOfProductInStorageArea rows in a FilteredTableResponse. It takes the
 * same parameters and reply type as the plain filtered-list request; only the endpoint differs.
 * run() blocks on the call and hands the Response to processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.StatementOfProductInStorageArea;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostStatementOfProductInStorageAreaFilteredListExportRequest extends NetworkRequest<FilteredTableResponse<StatementOfProductInStorageArea>> {

    private final FilteredTableRequest params;

    public PostStatementOfProductInStorageAreaFilteredListExportRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The cookie is read from RetrofitHelper on each run, so the request carries whatever
            // getCookie() returns when it executes, not when it was built.
            final Response<FilteredTableResponse<StatementOfProductInStorageArea>> resp = api.postStatementOfProductInStorageAreaFilteredListExport(RetrofitHelper.getInstance().getCookie(), params).execute();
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
