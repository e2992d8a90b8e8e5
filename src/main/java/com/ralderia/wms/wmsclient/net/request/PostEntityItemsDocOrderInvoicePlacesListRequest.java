/*
 * Fetches a filtered table of EntityItem rows using a FilteredTableRequest supplied at
 * construction, posted with the session cookie when run executes. The typed FilteredTableResponse,
 * including replies with a non-success HTTP status, goes to processResponse. Network exceptions
 * split into a timeout path and a path that reports code 500 with the exception and requestId.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostEntityItemsDocOrderInvoicePlacesListRequest extends NetworkRequest<FilteredTableResponse<EntityItem>> {

    private final FilteredTableRequest params;

    public PostEntityItemsDocOrderInvoicePlacesListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // Retrofit parses the body into FilteredTableResponse<EntityItem> only for successful
            // replies; for error statuses resp is still returned, with a null body.
            Response<FilteredTableResponse<EntityItem>> resp =
                    api.postEntityItemsDocOrderInvoicePlacesList(RetrofitHelper.getInstance().getCookie(),
                            params).execute();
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
