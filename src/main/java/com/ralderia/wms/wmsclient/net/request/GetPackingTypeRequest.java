/*
 * Loads one PackingType by the UUID given at construction and forwards the server's answer to the
 * inherited processResponse, sending the cookie held by the RetrofitHelper singleton. The id is
 * kept in a final field and sent exactly as given.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PackingType;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetPackingTypeRequest extends NetworkRequest<PackingType> {

    private final UUID packingTypeId;

    public GetPackingTypeRequest(UUID packingTypeId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.packingTypeId = packingTypeId;
    }

    @Override
    public void run() {
        if (getCallback() == null) {
            return;
        }
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() runs synchronously, so the response is complete when it returns, which is
            // why processResponse can follow directly.
            Response<PackingType> resp = api.getPackingType(RetrofitHelper.getInstance().getCookie(), packingTypeId).execute();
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
