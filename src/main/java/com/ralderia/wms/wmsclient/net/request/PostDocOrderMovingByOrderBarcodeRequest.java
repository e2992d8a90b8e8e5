/*
 * Fetches DocOrderMoving entries for a filter request. Unlike the table requests, it gets back a
 * plain List rather than a FilteredTableResponse. The run method blocks on the Retrofit call with
 * the session cookie and gives the Response to processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrderMoving;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

// [POST]
public class PostDocOrderMovingByOrderBarcodeRequest extends NetworkRequest<List<DocOrderMoving>> {
    private final FilteredTableRequest params;

    public PostDocOrderMovingByOrderBarcodeRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // SocketTimeoutException is itself an IOException. The instanceof test inside the
            // catch is what separates the restart path from the 500 report.
            Response<List<DocOrderMoving>> r = api.postDocOrderMovingByOrderBarcode(RetrofitHelper.getInstance().getCookie(),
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
