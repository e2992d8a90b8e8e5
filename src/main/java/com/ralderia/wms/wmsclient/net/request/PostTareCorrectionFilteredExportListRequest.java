/*
 * Posts a table filter for the export form of the tare-correction list and forwards the reply to
 * processResponse. Construction only stores the filter, callback and requestId. The network call
 * happens when run is invoked, synchronously via execute().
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

public class PostTareCorrectionFilteredExportListRequest extends NetworkRequest<FilteredTableResponse<TareCorrection>> {
    private final FilteredTableRequest params;

    public PostTareCorrectionFilteredExportListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback,requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<FilteredTableResponse<TareCorrection>> response = api.postTareCorrectionFilteredListExport(RetrofitHelper.getInstance().getCookie(),
                   params).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Timeouts go to restartApplication and never reach the callback. Other I/O failures
            // become responseError with code 500, the exception and this request's requestId, so
            // the caller can match the error to its request.
            if (e instanceof SocketTimeoutException) restartApplication();
            else  getCallback().responseError(500,e , requestId);
        }
    }

}
