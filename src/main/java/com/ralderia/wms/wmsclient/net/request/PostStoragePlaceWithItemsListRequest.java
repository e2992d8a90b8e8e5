/*
 * Posts a table filter to fetch storage places together with their items and forwards the parsed
 * reply to processResponse. run reads the API and the cookie from the RetrofitHelper singleton
 * when it runs, not at construction, so the cookie sent is the one current at that moment.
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

public class PostStoragePlaceWithItemsListRequest extends NetworkRequest<FilteredTableResponse<ClientStoragePlace>> {
    /**
     * The filter is passed as is; this class neither copies nor validates it.
     */
    private final FilteredTableRequest params;

    public PostStoragePlaceWithItemsListRequest( FilteredTableRequest params , NetworkCallback callback, String requestId) {
        super(callback,requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<FilteredTableResponse<ClientStoragePlace>> response = api.postStoragePlaceWithItemsList(RetrofitHelper.getInstance().getCookie(),
                   params).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // A timeout restarts the application instead of calling the callback.
            if (e instanceof SocketTimeoutException) restartApplication();
            else  getCallback().responseError(500,e , requestId);
        }
    }

}
