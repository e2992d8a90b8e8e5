/*
 * Requests the export variant of the storage-place-with-items list. The table filter goes to
 * postStoragePlaceWithItemsListExport, and the typed reply goes to processResponse. run blocks on
 * execute() until the server answers or the socket fails.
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

public class PostStoragePlaceWithItemsListExportRequest extends NetworkRequest<FilteredTableResponse<ClientStoragePlace>> {
    private final FilteredTableRequest params;

    public PostStoragePlaceWithItemsListExportRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback,requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<FilteredTableResponse<ClientStoragePlace>> response = api.postStoragePlaceWithItemsListExport(RetrofitHelper.getInstance().getCookie(),
                   params).execute();
            processResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // SocketTimeoutException is a subclass of IOException, so it has to be tested inside
            // this catch. Every other IOException is reported as 500 together with the exception
            // itself.
            if (e instanceof SocketTimeoutException) restartApplication();
            else  getCallback().responseError(500,e , requestId);
        }
    }

}
