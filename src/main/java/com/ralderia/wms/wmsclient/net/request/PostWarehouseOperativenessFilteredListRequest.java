/*
 * Fetches one filtered page of warehouse operativeness records by posting a FilteredTableRequest,
 * then passes the typed FilteredTableResponse to the inherited processResponse. It shares its body
 * type and error handling with the export request and calls a different API method. The session
 * cookie from RetrofitHelper is attached to the call.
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

public class PostWarehouseOperativenessFilteredListRequest extends NetworkRequest<FilteredTableResponse<WarehouseOperativeness>> {
    private final FilteredTableRequest params;

    public PostWarehouseOperativenessFilteredListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // The call runs synchronously on the current thread. processResponse gets the raw
            // Retrofit Response, whether it was successful or not.
            Response<FilteredTableResponse<WarehouseOperativeness>> resp = api.postWarehouseOperativenessFilteredList(RetrofitHelper.getInstance().getCookie(), params).execute();
            this.processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor is shut down before the branch. A SocketTimeoutException triggers
            // restartApplication, and other I/O failures call responseError with status 500 and
            // requestId.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, this.requestId);
            }
        }

    }
}
