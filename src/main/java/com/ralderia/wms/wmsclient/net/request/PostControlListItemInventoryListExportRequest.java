/*
 * Requests the export form of the control-list inventory table, sending the caller's
 * FilteredTableRequest and expecting a FilteredTableResponse of ControlListItemInventory rows.
 * run() gets the API from the RetrofitHelper singleton, attaches the session cookie, blocks on
 * execute() and forwards the Response to processResponse. On a transport failure it shuts the
 * executor down and reports 500 with the exception message.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.ControlListItemInventory;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.common.model.net.FilteredTableResponse;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;

import retrofit2.Response;

public class PostControlListItemInventoryListExportRequest extends NetworkRequest<FilteredTableResponse<ControlListItemInventory>> {

    /**
     * Sent as the request body without change by this class; the same type also drives the plain
     * list request for this table.
     */
    private final FilteredTableRequest params;

    public PostControlListItemInventoryListExportRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            Response<FilteredTableResponse<ControlListItemInventory>> response = api.postControlListItemInventoryListExport(RetrofitHelper.getInstance().getCookie(), params).execute();
            processResponse(response);

        } catch (IOException e) {
            e.printStackTrace();
            executor.shutdown();
            getCallback().responseError(500, e.getMessage(), requestId);
        }
    }
}
