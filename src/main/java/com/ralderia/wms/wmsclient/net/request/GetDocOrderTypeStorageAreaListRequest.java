/*
 * Fetches the list of document order type to storage area records that the server returns for the
 * current session. run() blocks until the server answers or the call fails. The response goes to
 * processResponse, and an IOException becomes a code 500 error carrying the request id.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrderTypeStorageArea;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

/**
 * run() sends only the session cookie, with no filter argument.
 */
public class GetDocOrderTypeStorageAreaListRequest extends NetworkRequest<List<DocOrderTypeStorageArea>> {
    /**
     * Only the callback and request id are needed, since the request takes no other parameters.
     */
    public GetDocOrderTypeStorageAreaListRequest(NetworkCallback callback, String requestId) {
        super(callback, requestId);
    }

    @Override
    public void run() {
        if(getCallback() == null) return;
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<DocOrderTypeStorageArea>> resp = api.getDocOrderTypeStorageAreaList
                    (RetrofitHelper.getInstance().getCookie()).execute();
            processResponse(resp);
        }
        catch (IOException e) {
            e.printStackTrace();
            // Shutdown comes before the callback, so that order holds even if the callback throws.
            executor.shutdown();
            getCallback().responseError(500, e.getMessage(), requestId);
        }
    }
}
