/*
 * Requests a filtered DocOrderTypeStorageArea table from the server and hands the Response to
 * processResponse. The API client and cookie come from RetrofitHelper, and the call blocks until
 * the server replies or the transport fails.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.DocOrderTypeStorageArea;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

// [POST]
public class PostDocOrderTypeStorageAreaListRequest extends NetworkRequest<FilteredTableResponse<DocOrderTypeStorageArea>> {
    private final FilteredTableRequest params;

    /**
     * The callback and requestId go to the superclass. The requestId is passed back in
     * responseError so the callback can match a failure to this request.
     */
    public PostDocOrderTypeStorageAreaListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<FilteredTableResponse<DocOrderTypeStorageArea>> r = api.postDocOrderTypeStorageAreaList(RetrofitHelper.getInstance().getCookie(),
                    params).execute();
            processResponse(r);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else getCallback().responseError(500, e, requestId);
        }
    }
}
