/*
 * Fetches the detail rows of the statement of products in a storage area, filtered by a
 * FilteredTableRequest. Unlike the filtered-table requests beside it, the reply is a plain List
 * rather than a FilteredTableResponse. run() makes one blocking call with the shared cookie and
 * forwards the Response to processResponse.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.StatementOfProductInStorageAreaDetail;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Response;

public class PostStatementOfProductInStorageAreaDetailFilteredListRequest extends NetworkRequest<List<StatementOfProductInStorageAreaDetail>> {

    private final FilteredTableRequest params;

    public PostStatementOfProductInStorageAreaDetailFilteredListRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            final Response<List<StatementOfProductInStorageAreaDetail>> resp = api.postStatementOfProductInStorageAreaDetailFilteredList(RetrofitHelper.getInstance().getCookie(), params).execute();
            processResponse(resp);
        } catch (IOException e) {
            e.printStackTrace();
            // The executor is shut down on any I/O failure, before the timeout check decides
            // between restarting the application and reporting status 500.
            executor.shutdown();
            if (e instanceof SocketTimeoutException) {
                restartApplication();
            } else {
                getCallback().responseError(500, e, requestId);
            }
        }
    }
}
