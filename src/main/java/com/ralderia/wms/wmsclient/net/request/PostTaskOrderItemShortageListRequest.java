/*
 * Fetches a filtered list of task order item shortages. The stored filter and the session cookie
 * go to postTaskOrderItemShortageList, and the typed Response goes to processResponse. The call is
 * synchronous, so run blocks the thread that invokes it.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.TaskOrderItemShortage;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostTaskOrderItemShortageListRequest extends NetworkRequest<FilteredTableResponse<TaskOrderItemShortage>>{
    /**
     * The filter, sent unchanged as the request body.
     */
    private final FilteredTableRequest params;

    public PostTaskOrderItemShortageListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback,requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<FilteredTableResponse<TaskOrderItemShortage>> response = api.postTaskOrderItemShortageList(RetrofitHelper.getInstance().getCookie(),
                   params).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Only a SocketTimeoutException restarts; any other IOException becomes
            // responseError(500, e, requestId).
            if (e instanceof SocketTimeoutException) restartApplication();
            else  getCallback().responseError(500,e , requestId);
        }
    }

}
