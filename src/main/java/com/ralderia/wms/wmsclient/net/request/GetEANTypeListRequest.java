/*
 * Fetches the list of EAN types for the current session. run() reads the API and cookie from the
 * RetrofitHelper singleton at call time, blocks on execute() and passes the response to
 * processResponse. An IOException is reported to the callback as code 500 along with the request
 * id.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.EANType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public class GetEANTypeListRequest extends NetworkRequest<List<EANType>> {
    public GetEANTypeListRequest(NetworkCallback callback,
                                 String requestId) {
        super(callback, requestId);
    }


    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<EANType>> resp = api.getEANTypeList
                    (RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(resp);
        }
        catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // The request id lets the callback tell this failure apart from other requests that
            // report to it.
            getCallback().responseError(500, e.getMessage(), requestId);
        }
    }
}
