/*
 * Sends a FilteredTableRequest to the unlocking-addresses list endpoint for storage places and
 * receives the matching ClientStoragePlace rows in a FilteredTableResponse. The query is stored at
 * construction and sent unchanged; run() makes one blocking call carrying the RetrofitHelper
 * cookie and gives the Response to processResponse.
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

public class PostStoragePlaceForUnlockingAddressesListRequest extends NetworkRequest<FilteredTableResponse<ClientStoragePlace>> {

    private final FilteredTableRequest params;

    public PostStoragePlaceForUnlockingAddressesListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // execute() runs synchronously on the caller's thread and delivers error HTTP statuses
            // as a Response, so only transport failures land in the catch.
            final Response<FilteredTableResponse<ClientStoragePlace>> resp = api.postStoragePlaceForUnlockingAddressesList(RetrofitHelper.getInstance().getCookie(), params).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
