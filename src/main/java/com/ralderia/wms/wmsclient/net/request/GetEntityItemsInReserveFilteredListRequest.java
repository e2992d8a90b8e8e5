/*
 * Fetches the filtered entity item table from the getEntityItemsInReserveFiltered endpoint, using
 * a FilteredTableRequest given at construction. run() adds the session cookie, blocks on the
 * Retrofit call and passes the FilteredTableResponse to processResponse. On IOException it prints
 * the trace, shuts down the inherited executor and reports code 500 with the message and request
 * id.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.EntityItem;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;

import retrofit2.Response;

public class GetEntityItemsInReserveFilteredListRequest extends NetworkRequest<FilteredTableResponse<EntityItem>> {
    /**
     * Query object sent unchanged as the second API argument; the matching export request takes
     * the same type.
     */
    private final FilteredTableRequest params;

    public GetEntityItemsInReserveFilteredListRequest(FilteredTableRequest params,
                                                      NetworkCallback callback,
                                                      String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<FilteredTableResponse<EntityItem>> resp = api.getEntityItemsInReserveFiltered
                    (RetrofitHelper.getInstance().getCookie(), params).execute();
            processResponse(resp);
        }
        catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            // Retrofit throws IOException for transport failures; HTTP error statuses come back as
            // a Response and reach processResponse instead.
            getCallback().responseError(500, e.getMessage(), requestId);
        }
    }
}
