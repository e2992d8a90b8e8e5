/*
 * Fetches a filtered tare-correction list. run sends the stored filter with the session cookie
 * through postTareCorrectionFilteredList and passes the typed Response to processResponse. Only
 * transport-level failures are caught here; the HTTP status and body are left to processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.TareCorrection;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostTareCorrectionFilteredListRequest extends NetworkRequest<FilteredTableResponse<TareCorrection>> {
    private final FilteredTableRequest params;

    public PostTareCorrectionFilteredListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback,requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<FilteredTableResponse<TareCorrection>> response = api.postTareCorrectionFilteredList(RetrofitHelper.getInstance().getCookie(),
                   params).execute();
            processResponse(response);
        } catch (IOException e) {
            // The stack trace is printed first, then the executor is shut down, and only after
            // that is the failure routed by exception type.
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) restartApplication();
            else  getCallback().responseError(500,e , requestId);
        }
    }

}
