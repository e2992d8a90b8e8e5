/*
 * Fetches one affiliate by the id given at construction, using a blocking Retrofit call with the
 * shared session cookie, and passes the reply to processResponse. I/O failures either restart the
 * application on timeout or are reported as error 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Affiliate;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetAffiliateRequest extends NetworkRequest<Affiliate> {
    /**
     * Sent with the cookie to getAffiliate on each run.
     */
    private final UUID affiliateId;

    public GetAffiliateRequest( UUID affiliateId, NetworkCallback callback, String requestId){
        super(callback, requestId);
        this.affiliateId = affiliateId;
    }

    @Override
    public void run() {
        // With no callback set, the task returns before touching the API, so nothing is sent and
        // nothing is reported.
        if (getCallback() == null) return;

        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<Affiliate> response =
                    api.getAffiliate(RetrofitHelper.getInstance().getCookie(), affiliateId).execute();
            processResponse(response);
        } catch (IOException ex) {
            ex.printStackTrace();
            // The early return above ensures a callback exists here, so the error branch below can
            // call getCallback() directly.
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
