/*
 * Requests the export form of the filtered entity item table from the
 * getEntityItemsInReserveFilteredExport endpoint, driven by a FilteredTableRequest given at
 * construction. run() sends the parameters with the session cookie in a blocking Retrofit call and
 * hands the FilteredTableResponse to processResponse. An IOException is reported to the callback
 * as code 500.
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

public class GetEntityItemReverseFilteredListExportRequest extends NetworkRequest<FilteredTableResponse<EntityItem>> {
    /**
     * Table query object passed unchanged as the second API argument; this class reads no fields
     * from it.
     */
    private final FilteredTableRequest params;

    public GetEntityItemReverseFilteredListExportRequest(FilteredTableRequest params,
                                                         NetworkCallback callback,
                                                         String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<FilteredTableResponse<EntityItem>> resp = api.getEntityItemsInReserveFilteredExport
                    (RetrofitHelper.getInstance().getCookie(), params).execute();
            // The export call returns the same FilteredTableResponse type as the plain filtered
            // list request, so both go through the same inherited processResponse handling.
            processResponse(resp);
        }
        catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            getCallback().responseError(500, e.getMessage(), requestId);
        }
    }
}
