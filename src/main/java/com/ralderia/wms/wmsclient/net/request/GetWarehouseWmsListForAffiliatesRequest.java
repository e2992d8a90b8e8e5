/*
 * Fetches WMS warehouses for a set of affiliates whose ids are carried as a single String, and
 * forwards the response to processResponse. It mirrors the plain affiliates warehouse request but
 * calls getWarehouseWmsListForAffiliates.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class GetWarehouseWmsListForAffiliatesRequest extends NetworkRequest<List<Warehouse>> {
    /**
     * Sent verbatim as the second API argument after the cookie; no parsing happens here.
     */
    private final String affiliateIds;

    /*
     * объект запроса - получение списка WMS-складов для переданных аффилиатов
     *
     * @param callback - callback
     * @param requestId - id запроса
    */
    public GetWarehouseWmsListForAffiliatesRequest(String affiliateIds, NetworkCallback callback, String requestId){
        super(callback, requestId);
        this.affiliateIds = affiliateIds;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<Warehouse>> response = api.getWarehouseWmsListForAffiliates(RetrofitHelper.getInstance().getCookie(),
                    affiliateIds).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // A timeout restarts the application without informing the callback; other I/O errors
            // reach it as code 500.
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            }
            else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
