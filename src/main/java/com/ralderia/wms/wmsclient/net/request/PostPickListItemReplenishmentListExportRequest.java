/*
 * Requests the export variant of the pick-list replenishment listing, whose rows are
 * PickListItemProductSelectionAddress objects, using the parameters in a FilteredTableRequest. It
 * shares its response type and structure with PostPickListItemReplenishmentListRequest and differs
 * only in the API method it calls. The call runs synchronously inside run, so run must be invoked
 * on a thread that may block.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.PickListItemProductSelectionAddress;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostPickListItemReplenishmentListExportRequest extends NetworkRequest<FilteredTableResponse<PickListItemProductSelectionAddress>> {

    /**
     * params goes to the API call unchanged, so a single FilteredTableRequest can drive both this
     * export and the matching list request.
     */
    private final FilteredTableRequest params;

    public PostPickListItemReplenishmentListExportRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<FilteredTableResponse<PickListItemProductSelectionAddress>> resp =
                    api.postPickListItemReplenishmentListExport(RetrofitHelper.getInstance().getCookie(),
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
