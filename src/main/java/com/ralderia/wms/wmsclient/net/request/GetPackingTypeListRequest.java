/*
 * Requests the PackingType list from the getPackingTypeList endpoint with the stored cookie and
 * passes the response to the inherited processResponse. execute() blocks the thread running run
 * until the server answers or the call fails.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PackingType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetPackingTypeListRequest extends NetworkRequest<List<PackingType>> {

    public GetPackingTypeListRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<PackingType>> resp = api.getPackingTypeList(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // SocketTimeoutException extends IOException, so it is singled out inside this catch.
            // Any other I/O failure, such as a refused connection, is reported with the fixed code
            // 500.
            if (e instanceof SocketTimeoutException) {
                this.restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }


    }
}
