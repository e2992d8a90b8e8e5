/*
 * Fetches warehouses for several affiliates at once, whose ids travel as one String rather than a
 * UUID, and passes the response to processResponse. Construction stores the ids; run() does the
 * synchronous call and routes I/O failures to a restart on timeout or a code 500 error callback.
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

public class GetWarehouseListForAffiliatesRequest extends NetworkRequest<List<Warehouse>> {
    /**
     * Passed to the API exactly as given; this class does no splitting, formatting or checking of
     * the string.
     */
    private final String affiliateIds;

    /*
     * объект запроса
     *
     * @param callback - callback
     * @param requestId - id запроса
    */
    public GetWarehouseListForAffiliatesRequest(String affiliateIds, NetworkCallback callback, String requestId){
        super(callback, requestId);
        this.affiliateIds = affiliateIds;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<Warehouse>> response = api.getWarehouseListForAffiliates(RetrofitHelper.getInstance().getCookie(), affiliateIds).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            }
            else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
