/*
 * Lists the warehouses returned for one document order type and one affiliate, with both keys
 * captured at construction. run() adds the session cookie, executes the Retrofit call
 * synchronously and forwards the response to processResponse. If the call throws IOException, it
 * prints the trace, shuts down the inherited executor and reports code 500 with the exception
 * message and request id.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Warehouse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetDocOrderTypeStorageAreaWarehouseListRequest extends NetworkRequest<List<Warehouse>> {
    private final String docOrderTypeId;
    /**
     * Affiliate key sent as the third API argument, after the document order type id; the argument
     * order must match the API method.
     */
    private final UUID affiliateId;

    public GetDocOrderTypeStorageAreaWarehouseListRequest(String docOrderTypeId,
                                                          UUID affiliateId,
                                                          NetworkCallback callback,
                                                          String requestId) {
        super(callback, requestId);
        this.docOrderTypeId = docOrderTypeId;
        this.affiliateId = affiliateId;
    }

    @Override
    public void run() {
        // Returning early also keeps the catch block from calling a null callback.
        if(getCallback() == null) return;
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<Warehouse>> resp = api.getDocOrderTypeStorageAreaWarehouseList
                    (
                            RetrofitHelper.getInstance().getCookie(),
                            docOrderTypeId,
                            affiliateId
                    ).execute();
            // HTTP error statuses do not throw in Retrofit; they arrive here as a Response and are
            // handled by processResponse.
            processResponse(resp);
        }
        catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            getCallback().responseError(500, e.getMessage(), requestId);
        }
    }
}
