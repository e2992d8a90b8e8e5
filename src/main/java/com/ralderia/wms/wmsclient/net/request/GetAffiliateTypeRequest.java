/*
 * Fetches a single affiliate type by the id given at construction through a blocking Retrofit call
 * carrying the session cookie, and passes the result to processResponse. A timeout restarts the
 * application; other I/O errors become a 500 error callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.AffiliateType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetAffiliateTypeRequest extends NetworkRequest<AffiliateType> {
    /**
     * Stays fixed for the life of the request and is sent unchanged on every run.
     */
    private final UUID affiliateTypeId;
    
    public GetAffiliateTypeRequest( UUID affiliateTypeId, NetworkCallback callback, String requestId){
        super(callback, requestId);
        this.affiliateTypeId = affiliateTypeId;
    }

    @Override
    public void run() {
        // When no callback is set, nothing is sent to the server and the method ends without
        // touching the executor.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<AffiliateType> response =
                    api.getAffiliateType(RetrofitHelper.getInstance().getCookie(), affiliateTypeId).execute();
            processResponse(response);
        } catch (IOException ex) {
            ex.printStackTrace();
            // Shutdown happens before the timeout restart or the error report.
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
