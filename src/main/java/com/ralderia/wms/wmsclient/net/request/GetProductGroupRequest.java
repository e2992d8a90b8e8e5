/*
 * Loads a single ProductGroup by the UUID passed at construction and forwards the response to the
 * inherited processResponse. A missing callback stops run before any network call. I/O failures
 * shut down the inherited executor, then either restart the application on a timeout or report
 * code 500 with this request's requestId.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ProductGroup;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.UUID;

import retrofit2.Response;

public class GetProductGroupRequest extends NetworkRequest<ProductGroup> {

    private final UUID groupId;

    public GetProductGroupRequest(UUID groupId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.groupId = groupId;
    }

    @Override
    public void run() {
        if (getCallback() == null) {return;}
        API api = RetrofitHelper.getInstance().getApi();
        try {
                // groupId is final, so this sends exactly the id given at construction.
                Response<ProductGroup> resp
                    = api.getProductGroup(RetrofitHelper.getInstance().getCookie(), groupId).execute();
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
