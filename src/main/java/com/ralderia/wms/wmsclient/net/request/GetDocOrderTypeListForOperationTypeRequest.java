/*
 * Fetches the document order types linked to one operation type id. run() takes the API and the
 * session cookie from the RetrofitHelper singleton, blocks on the call and passes the Retrofit
 * response to the inherited processResponse. A transport failure reaches the callback as code 500.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrderType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public class GetDocOrderTypeListForOperationTypeRequest extends NetworkRequest<DocOrderType> {
    private final String operationTypeId;

    public GetDocOrderTypeListForOperationTypeRequest(String operationTypeId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.operationTypeId = operationTypeId;
    }

    @Override
    public void run() {
        // With no callback there is nobody to report to, so no request is sent, and the catch
        // block below never calls a null callback.
        if(getCallback() == null) return;
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<DocOrderType>> resp = api.getDocOrderTypeListForOperationType
                    (RetrofitHelper.getInstance().getCookie(), operationTypeId).execute();
            processResponse(resp);
        }
        catch (IOException e) {
            // Retrofit throws IOException only for transport or conversion failures; HTTP error
            // statuses come back as a Response and go through processResponse instead.
            e.printStackTrace();
            executor.shutdown();
            getCallback().responseError(500, e.getMessage(), requestId);
        }
    }
}
