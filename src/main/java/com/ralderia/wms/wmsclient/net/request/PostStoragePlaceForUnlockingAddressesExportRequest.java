/*
 * Sends a FilteredTableRequest to the unlocking-addresses export endpoint for storage places,
 * receiving ClientStoragePlace rows in a FilteredTableResponse. Its parameters and reply type
 * match the list variant; only the called endpoint differs. run() blocks on one call with the
 * current cookie and forwards the Response to processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.model.ClientStoragePlace;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostStoragePlaceForUnlockingAddressesExportRequest extends NetworkRequest<FilteredTableResponse<ClientStoragePlace>> {

    private final FilteredTableRequest params;

    public PostStoragePlaceForUnlockingAddressesExportRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            final Response<FilteredTableResponse<ClientStoragePlace>> resp = api.postStoragePlaceForUnlockingAddressesExport(RetrofitHelper.getInstance().getCookie(), params).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                // A timeout restarts the application without calling back; other IOExceptions go
                // to the callback as status 500 with this request id.
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
