/*
 * Retrieves every affiliate type from the server with a blocking Retrofit call that carries the
 * session cookie, then hands the response to processResponse. Timeouts restart the application;
 * other I/O errors go to the callback as code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.AffiliateType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetAffiliateTypeAllListRequest extends NetworkRequest<List<AffiliateType>> {

    public GetAffiliateTypeAllListRequest(NetworkCallback callback, String requestId){
        super(callback, requestId);
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // A non-2xx status is still returned as a Response and goes to processResponse; only
            // exceptions thrown while sending or reading reach the catch.
            Response<List<AffiliateType>> response =
                    api.getAffiliateTypeAllList(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(response);
        } catch (IOException ex) {
            ex.printStackTrace();
            executor.shutdown();

            if(ex instanceof SocketTimeoutException)
            {
                restartApplication();
            }
            else {
                getCallback().responseError(500, ex, requestId);
            }
        }
    }
}
