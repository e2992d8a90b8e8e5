/*
 * Fetches all sale points that belong to one partner UUID and passes the List<SalePoint> reply
 * straight to processResponse. An absent callback makes run() return before any request is built.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.SalePoint;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetSalePointsListForPartnerRequest extends NetworkRequest<SalePoint> {
    private final UUID partnerId;

    public GetSalePointsListForPartnerRequest(UUID partnerId, NetworkCallback callback, String requestId) {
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
            // The cookie is read from RetrofitHelper at run time, not at construction, so a cookie
            // set between creating and running this request is the one that gets sent.
            Response<List<SalePoint>> resp = api.getSalePointsListForPartner(RetrofitHelper.getInstance().getCookie(), partnerId).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException)
                restartApplication();
            else
                getCallback().responseError(500, e, requestId);
        }
    }
}
