/*
 * Fetches the full affiliate list through the shared Retrofit API, sending the session cookie held
 * by RetrofitHelper, and passes the reply to the inherited processResponse. Transport failures
 * never reach processResponse; they are handled here as either an application restart or an error
 * callback.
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

public class GetAffiliateAllListRequest extends NetworkRequest<List<Affiliate>> {

    public GetAffiliateAllListRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() blocks the running thread until the server answers, and a non-2xx HTTP
            // status still comes back as a Response, so only network-level failures land in the
            // catch below.
            Response<List<Affiliate>> response =
                    api.getAffiliateAllList(RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(response);
        } catch (IOException ex) {
            ex.printStackTrace();
            // The executor is shut down before either branch runs, so the restart and the error
            // report both follow the shutdown request.
            executor.shutdown();

            if (ex instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, ex, requestId);
            }
        }
    }
}
