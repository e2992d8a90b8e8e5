/*
 * Requests the affiliate list with the stored session cookie through a blocking Retrofit call and
 * passes the response to processResponse from the base class.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetAffiliateListRequest extends NetworkRequest<List<Affiliate>> {
    
    public GetAffiliateListRequest(NetworkCallback callback, String requestId){
        super(callback, requestId);
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<Affiliate>> response =
                    api.getAffiliateList(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(response);
        } catch (IOException ex) {
            ex.printStackTrace();
            // The executor is shut down on any IOException before the failure is routed below.
            executor.shutdown();

            // A timeout leads to restartApplication and the callback never hears of it. Any other
            // IOException is reported with the fixed code 500, which is set here rather than read
            // from a server reply.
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
