/*
 * Posts a filter request to the DocOrderMoving export endpoint and forwards the
 * FilteredTableResponse through processResponse. The API and cookie are read from the
 * RetrofitHelper singleton when run executes, not when the request is built. Timeouts call
 * restartApplication, and other I/O errors become a 500 callback.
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
public class PostDocOrderMovingListExportRequest extends NetworkRequest<FilteredTableResponse<DocOrderMoving>> {
    /**
     * The filter is sent unchanged as the request body. The field is final, so one instance always
     * posts the same query.
     */
    private final FilteredTableRequest params;

    public PostDocOrderMovingListExportRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<FilteredTableResponse<DocOrderMoving>> r = api.postDocOrderMovingListExport(RetrofitHelper.getInstance().getCookie(),
                    params).execute();
            processResponse(r);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else getCallback().responseError(500, e, requestId);
        }
    }
}
