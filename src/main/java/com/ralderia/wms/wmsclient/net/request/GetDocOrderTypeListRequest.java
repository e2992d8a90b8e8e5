/*
 * Loads the full list of document order types, sending nothing but the session cookie. run()
 * executes the Retrofit call synchronously on the current thread and hands the response to
 * processResponse. On an IOException it prints the trace, shuts down the inherited executor and
 * reports code 500 with the exception message and this request's id.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public class GetDocOrderTypeListRequest extends NetworkRequest<List<DocOrderType>> {
    public GetDocOrderTypeListRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        // The cookie is read here, when run() executes, so the session current at that moment is
        // sent rather than one captured at construction.
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<DocOrderType>> resp = api.getDocOrderTypeList
                    (RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(resp);
        }
        catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            getCallback().responseError(500, e.getMessage(), requestId);
        }
    }
}
