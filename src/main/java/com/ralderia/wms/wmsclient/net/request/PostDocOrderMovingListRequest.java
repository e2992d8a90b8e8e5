/*
 * Requests a filtered DocOrderMoving table from the server in one blocking Retrofit call, using
 * the stored session cookie. The Response is passed to processResponse, and the catch block turns
 * I/O failures into either an application restart or an error callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrderMoving;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

// [POST]
public class PostDocOrderMovingListRequest extends NetworkRequest<FilteredTableResponse<DocOrderMoving>> {
    private final FilteredTableRequest params;

    public PostDocOrderMovingListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<FilteredTableResponse<DocOrderMoving>> r = api.postDocOrderMovingList(RetrofitHelper.getInstance().getCookie(),
                    params).execute();
            processResponse(r);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                // Timeouts skip the callback entirely. Only non-timeout I/O failures call
                // responseError, always with 500 and this request's id.
                restartApplication();
            } else getCallback().responseError(500, e, requestId);
        }
    }
}
