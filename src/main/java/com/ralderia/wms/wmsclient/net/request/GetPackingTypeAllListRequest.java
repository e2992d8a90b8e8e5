/*
 * Fetches the full list of PackingType records from the getPackingTypeAllList endpoint and hands
 * it to the inherited processResponse. The cookie is read from the RetrofitHelper singleton when
 * run executes, so whatever value it holds at that moment is sent.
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

public class GetPackingTypeAllListRequest extends NetworkRequest<List<PackingType>> {

    public GetPackingTypeAllListRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<PackingType>> resp = api.getPackingTypeAllList(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                this.restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }


    }
}
