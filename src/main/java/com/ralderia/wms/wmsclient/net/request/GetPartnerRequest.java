/*
 * Retrieves one Partner by UUID through the shared API and lets the inherited processResponse
 * handle the reply. A missing callback ends run at once. An I/O failure shuts down the inherited
 * executor; a timeout then restarts the application, while other failures reach responseError with
 * 500 and this request's requestId.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Partner;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetPartnerRequest extends NetworkRequest<Partner> {

    /**
     * Fixed at construction, so each instance always asks for the same partner.
     */
    private final UUID partnerId;

    public GetPartnerRequest(UUID partnerId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.partnerId = partnerId;
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<Partner> resp = api.getPartner(RetrofitHelper.getInstance().getCookie(), partnerId).execute();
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
