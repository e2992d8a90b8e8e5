/*
 * Retrieves a single SalePoint by UUID through the singleton RetrofitHelper's API and cookie, then
 * lets the inherited processResponse deal with the reply. The null-callback guard skips the
 * request entirely when nobody would receive the result.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.SalePoint;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetSalePointRequest extends NetworkRequest<SalePoint> {
    private final UUID salePointId;

    public GetSalePointRequest(UUID salePointId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.salePointId = salePointId;
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }

        API api = RetrofitHelper.getInstance().getApi();

        try {
            // The synchronous execute() ties up the calling thread until a reply or an IOException
            // comes back.
            Response<SalePoint> resp = api.getSalePoint(RetrofitHelper.getInstance().getCookie(), salePointId).execute();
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
