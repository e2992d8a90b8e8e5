/*
 * Sends a FilteredTableRequest for storage areas and receives a FilteredTableResponse typed with
 * the client-side ClientStorageArea model rather than the common StorageArea. run() makes one
 * blocking call through postStorageAreaFilteredList with the current cookie and hands the Response
 * to processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.model.ClientStorageArea;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostStorageAreaListRequest extends NetworkRequest<FilteredTableResponse<ClientStorageArea>> {

    private final FilteredTableRequest params;

    public PostStorageAreaListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            final Response<FilteredTableResponse<ClientStorageArea>> resp = api.postStorageAreaFilteredList(RetrofitHelper.getInstance().getCookie(), params).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                // restartApplication() handles a timeout; the callback is used only for other I/O
                // failures, with status 500 and this request's id.
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
