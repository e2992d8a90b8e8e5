/*
 * Posts a table filter for storage places and passes the server's reply to the inherited
 * processResponse. run performs the call synchronously through execute(), so it blocks whichever
 * thread invokes it. A timeout triggers restartApplication, while any other IOException reaches
 * the callback as error 500, tagged with requestId.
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

public class PostStoragePlaceListRequest extends NetworkRequest<FilteredTableResponse<ClientStoragePlace>> {
    private final FilteredTableRequest params;

    public PostStoragePlaceListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback,requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // HTTP error statuses do not throw here: Retrofit returns them as a Response, so only
            // transport failures reach the catch block.
            Response<FilteredTableResponse<ClientStoragePlace>> response = api.postStoragePlaceList(RetrofitHelper.getInstance().getCookie(),
                   params).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            if (e instanceof SocketTimeoutException) restartApplication();
            else  getCallback().responseError(500,e , requestId);
        }
    }

}
