/*
 * Loads the affiliate type list with the session cookie from RetrofitHelper in a blocking call and
 * passes the response to the inherited processResponse. I/O failures shut the executor down, then
 * either restart the application or report error 500.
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

public class GetAffiliateTypeListRequest extends NetworkRequest<List<AffiliateType>> {
    
    public GetAffiliateTypeListRequest(NetworkCallback callback, String requestId){
        super(callback, requestId);
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<AffiliateType>> response =
                    api.getAffiliateTypeList(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(response);
        } catch (IOException ex) {
            ex.printStackTrace();
            executor.shutdown();

            // The check is on the exception class: SocketTimeoutException gets a restart with no
            // callback, and every other IOException is reported through responseError with this
            // request's id.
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
