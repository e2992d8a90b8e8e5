/*
 * Fetches the warehouses of a single affiliate identified by a UUID and forwards the response to
 * processResponse. The id is set once at construction; run() reads the current cookie, makes one
 * blocking call, and maps I/O failures to a restart on timeout or a 500 error report.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetWarehouseListForAffiliateRequest extends NetworkRequest<List<Warehouse>> {
    /**
     * Single affiliate id; the plural variant takes a String of ids instead.
     */
    private final UUID affiliateId;

    /*
     * объект запроса
     *
     * @param callback - callback
     * @param requestId - id запроса
    */
    public GetWarehouseListForAffiliateRequest(UUID affiliateId, NetworkCallback callback, String requestId){
        super(callback, requestId);
        this.affiliateId = affiliateId;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<Warehouse>> response = api.getWarehouseListForAffiliate(RetrofitHelper.getInstance().getCookie(), affiliateId).execute();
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
