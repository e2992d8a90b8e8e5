/*
 * Retrieves a single document order type by its string id. The id is fixed at construction; run()
 * sends it with the session cookie in a blocking Retrofit call and forwards the response to
 * processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;

import retrofit2.Response;

public class GetDocOrderTypeRequest extends NetworkRequest<DocOrderType> {
    private final String docOrderTypeId;

    public GetDocOrderTypeRequest(String docOrderTypeId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.docOrderTypeId = docOrderTypeId;
    }

    @Override
    public void run() {
        // Skipping the call when no callback is set also keeps the catch block below from calling
        // a null callback.
        if(getCallback() == null) return;
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<DocOrderType> resp = api.getDocOrderType
                    (RetrofitHelper.getInstance().getCookie(), docOrderTypeId).execute();
            processResponse(resp);
        }
        catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // The fixed 500 marks a local transport failure; no HTTP status exists because no
            // response arrived.
            getCallback().responseError(500, e.getMessage(), requestId);
        }
    }
}
