/*
 * Sends the same kind of FilteredTableRequest used for the statement list but receives a single
 * StatementOfProductInStorageAreaTotal object instead of rows. run() makes one blocking call with
 * the RetrofitHelper cookie and hands the Response to processResponse, catching only I/O failures.
 */
package com.ralderia.wms.wmsclient.net.request;

import com.ralderia.wms.common.model.StatementOfProductInStorageAreaTotal;
import com.ralderia.wms.common.model.net.FilteredTableRequest;
import com.ralderia.wms.wmsclient.net.API;
import com.ralderia.wms.wmsclient.net.NetworkCallback;
import com.ralderia.wms.wmsclient.net.RetrofitHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import retrofit2.Response;

public class PostStatementOfProductInStorageAreaTotalRequest extends NetworkRequest<StatementOfProductInStorageAreaTotal> {

    private final FilteredTableRequest params;

    public PostStatementOfProductInStorageAreaTotalRequest(FilteredTableRequest params, NetworkCallback callback, String requestId) {
        super(callback, requestId);
        this.params = params;
    }

    @Override
    public void run() {
        API api = RetrofitHelper.getInstance().getApi();
        try {
            // A non-2xx reply does not throw here; it arrives as a Response for processResponse,
            // so only network-level errors reach the catch below.
            final Response<StatementOfProductInStorageAreaTotal> resp = api.postStatementOfProductInStorageAreaTotal(RetrofitHelper.getInstance().getCookie(), params).execute();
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
