/*
 * Fetches the filtered correction list, the non-export counterpart of the correction export
 * request, sending a FilteredTableRequest and expecting Correction rows. run() blocks on the
 * Retrofit call and hands the Response to processResponse. A transport IOException becomes a 500
 * error for the callback after the executor is shut down.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.Correction;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;

import retrofit2.Response;

public class PostCorrectionFilteredListRequest extends NetworkRequest<FilteredTableResponse<Correction>> {

    private final FilteredTableRequest params;

    public PostCorrectionFilteredListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        // The API instance is taken from the RetrofitHelper singleton on each run, not held in a
        // field, so this class keeps no connection state of its own.
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<FilteredTableResponse<Correction>> response = api.postCorrectionFilteredList(RetrofitHelper.getInstance().getCookie(), params).execute();
            processResponse(response);

        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            getCallback().responseError(500, e.getMessage(), requestId);
        }
    }
}
