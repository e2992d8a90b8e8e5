/*
 * Loads ProductGroup entries from one of two tree endpoints, chosen by whether a parent id was
 * given at construction. Either response goes to the inherited processResponse. I/O failures shut
 * down the inherited executor before a restart on timeout or a 500 report to the callback.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ProductGroup;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;

public class GetProductGroupForParentListRequest extends NetworkRequest<List<ProductGroup>> {

    private final UUID parentId;

    public GetProductGroupForParentListRequest(UUID parentId, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.parentId = parentId;
    }

    @Override
    public void run() {
        if (getCallback() == null) {return;}
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<List<ProductGroup>> resp;
            // Example: a null parentId calls getProductGroupTree with only the cookie, while any
            // non-null UUID is sent along to getProductGroupTreeForParent.
            if (parentId != null)
                resp = api.getProductGroupTreeForParent(RetrofitHelper.getInstance().getCookie(), parentId).execute();
            else
                resp = api.getProductGroupTree(RetrofitHelper.getInstance().getCookie()).execute();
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
