/*
 * Fetches the storage area record for one document order type within one warehouse. Both keys are
 * stored at construction and sent with the session cookie in a single blocking Retrofit call. The
 * response is handed to processResponse, and an IOException is reported to the callback as code
 * 500 with the exception message.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrderTypeStorageArea;
import com.ralderia.wms.common.model.ProductGroupStorageArea;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.util.UUID;

import retrofit2.Response;

public class GetDocOrderTypeStorageAreaRequest extends NetworkRequest<ProductGroupStorageArea> {
    /**
     * String key of the document order type, sent as the second API argument.
     */
    private final String docOrderTypeId;
    /**
     * Warehouse key, passed as the third API argument after the document order type id; the
     * argument order must match the API method.
     */
    private final UUID warehouseId;

    public GetDocOrderTypeStorageAreaRequest(String docOrderTypeId, UUID warehouseId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.docOrderTypeId = docOrderTypeId;
        this.warehouseId = warehouseId;
    }

    @Override
    public void run() {
        // No callback means no result can be delivered, so the request is not sent.
        if(getCallback() == null) return;
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<DocOrderTypeStorageArea> resp = api.getDocOrderTypeStorageArea
                    (
                            RetrofitHelper.getInstance().getCookie(),
                            docOrderTypeId,
                            warehouseId
                    ).execute();
            processResponse(resp);
        }
        catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            getCallback().responseError(500, e.getMessage(), requestId);
        }
    }
}
